// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in the first commit's merged files only; plain behaviour.
package com.amap.location.support.bean.location

/** A location: its JSON text (a), the values the GNSS upload writes, and attached extras. */
open class AmapLocation {
    @JvmField var a: String? = null
    @JvmField var b: Int = 0
    @JvmField var r: String? = null
    @JvmField var c: Double = 0.0
    @JvmField var d: Long = 0L
    @JvmField var e: Double = 0.0
    @JvmField var f: Double = 0.0
    @JvmField var g: Double = 0.0
    @JvmField var h: Double = 0.0
    @JvmField var i: Float = 0.0f
    @JvmField var j: Float = 0.0f
    @JvmField var k: Float = 0.0f
    @JvmField var m: Double = 0.0

    @JvmField var provider: String? = null
    @JvmField var type: Int = 0
    @JvmField var errorCode: Int = 0

    private val extraValues = HashMap<String, Any>()

    constructor()

    /** A location of the given provider, type and error code. */
    constructor(provider: String, type: Int, errorCode: Int) {
        this.provider = provider
        this.type = type
        this.errorCode = errorCode
    }

    /** Attaches an extra value under a key. */
    fun i(key: String, value: Any) {
        extraValues[key] = value
    }
}

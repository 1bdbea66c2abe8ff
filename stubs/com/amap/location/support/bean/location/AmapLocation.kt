// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in the first commit's merged files only; plain behaviour.
package com.amap.location.support.bean.location

/** A location: its JSON text (a), the values the GNSS upload writes, and attached extras. */
open class AmapLocation {
    @JvmField var a: String? = null
    @JvmField var c: Double = 0.0
    @JvmField var d: Double = 0.0
    @JvmField var e: Double = 0.0
    @JvmField var f: Double = 0.0
    @JvmField var g: Double = 0.0
    @JvmField var h: Double = 0.0
    @JvmField var i: Double = 0.0
    @JvmField var j: Double = 0.0
    @JvmField var k: Double = 0.0
    @JvmField var m: Double = 0.0

    private val extraValues = HashMap<String, Any>()

    /** Attaches an extra value under a key. */
    fun i(key: String, value: Any) {
        extraValues[key] = value
    }
}

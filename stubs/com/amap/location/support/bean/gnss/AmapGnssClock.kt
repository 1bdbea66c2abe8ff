// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in the first commit's merged files only; plain behaviour.
package com.amap.location.support.bean.gnss

/** A GNSS clock reading; unset values are Double.MAX_VALUE, Long.MAX_VALUE or -1. */
class AmapGnssClock {
    @JvmField var b: Int = 0
    @JvmField var c: Double = Double.MAX_VALUE
    @JvmField var d: Double = -1.0
    @JvmField var e: Double = Double.MAX_VALUE
    @JvmField var f: Double = -1.0
    @JvmField var g: Long = 0L
    @JvmField var h: Double = 0.0
    @JvmField var i: Long = Long.MAX_VALUE
    @JvmField var j: Int = 0
    @JvmField var k: Int = -1
    @JvmField var l: Long = 0L
    @JvmField var m: Double = -1.0

    /** Whether the given flag is set in b. */
    fun a(flag: Int): Boolean = (b and flag) != 0
}

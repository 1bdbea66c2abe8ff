// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/call/AppHelper.kt only; plain behaviour.
package p5

import com.amap.location.support.bean.location.AmapLocation

/** One GNSS fix. */
class a_2(@JvmField val a: Any?, @JvmField val b: Any?)

/** Result of a drift computation. */
class b_2(
    @JvmField val a: AmapLocation?,
    @JvmField val b: IntArray,
    @JvmField val c: Int,
    @JvmField val g: Int,
    @JvmField val h: Double,
)

/** Drift computation. The engine is not here: no result is computed. */
object c_2 {
    fun c(kind: Int, time: Long, fix: a_2, location: AmapLocation, extra: Any?, step: Int, extra2: Any?): b_2? = null

    fun d(time: Long, fixes: List<Any?>, location: AmapLocation, extra: Any?, flag: Boolean): b_2? = null

    fun i(flags: IntArray): Boolean = false
}

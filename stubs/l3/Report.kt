// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/call/AppHelper.kt only; plain behaviour.
package l3

import com.amap.location.support.bean.location.AmapLocation

/** Drift report: nothing is sent. */
object a_2 {
    fun i(time: Long, result: p5.b_2, fixes: List<Any?>?, location: AmapLocation, j: Any?, k: Any?, confidence: Double) {}
}

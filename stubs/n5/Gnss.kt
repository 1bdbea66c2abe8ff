// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/call/AppHelper.kt only; plain behaviour.
package n5

import com.amap.location.support.bean.location.AmapLocation

/** GNSS state handed to the drift check: the fixes, the last location and the listener. */
class a_2 {
    @JvmField var f: ArrayList<Any?>? = null
    @JvmField var h: AmapLocation? = null
    @JvmField var a: b_2? = null
    @JvmField var j: Any? = null
    @JvmField var k: Any? = null
}

/** Receives a location. */
interface b_2 {
    fun D(code: Int, location: AmapLocation?)
}

/** Soft-GNSS settings: the mode name and the report mode. */
object c_2 {
    @JvmField var z: String? = null
    @JvmField var C: Int = 0
}

// Stands for obfuscated internals of the AMap location SDK (its location guard and its time helper,
// under names that collide with app classes in the decompiled code), which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package locationguard

import com.amap.location.support.bean.location.AmapLocation

/** The guard that rates location fixes; off unless enabled. */
class LocationGuarder private constructor() {
    @JvmField var enabled = false
    @JvmField var level = 0
    @JvmField var updateTime = 0L
    @JvmField val tracker = Tracker()

    /** Keeps the last fix it was given. */
    class Tracker {
        @JvmField var last: AmapLocation? = null
        fun track(location: AmapLocation) { last = location }
    }

    companion object {
        private val shared by lazy { LocationGuarder() }
        @JvmStatic fun getInstance(): LocationGuarder = shared
    }
}

object TimeUtils {
    /** The scan interval a scheduler's config names, in ms; 5000 when it names none. */
    @JvmStatic fun intervalOf(config: Any?): Long = (config as? Number)?.toLong() ?: 5000L
}

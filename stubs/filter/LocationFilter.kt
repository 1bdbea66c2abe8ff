// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package filter

import com.amap.location.support.bean.location.AmapLocation

/** Holds the last reported location. */
class LocationFilter {
    @JvmField var delayPending: Boolean = false
    @JvmField var lastReported: AmapLocation? = null

    fun report(location: AmapLocation) {
        lastReported = location
    }
}

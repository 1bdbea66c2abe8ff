// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package agnss

import com.amap.location.support.bean.location.AmapLocation

/** Holds the listener that soft locations are handed to and the last location seen. */
class AgnssProvider {
    fun interface Listener {
        fun onLocationChanged(location: AmapLocation)
    }

    @JvmField var locationListener: Listener? = null
    @JvmField var lastLocation: AmapLocation? = null
}

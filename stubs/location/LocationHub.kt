// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package location

import com.amap.location.support.bean.location.AmapLocation
import gnss.GnssAlgoManager

/** Holds the parts a location is handed to. */
class LocationHub(@JvmField val gnssBridge: GnssBridge, @JvmField val networkLocator: NetworkLocator) {
    @JvmField var fenceManager: FenceManager? = null

    class FenceManager(@JvmField val loader: Loader) {
        @JvmField var enabled: Boolean = false
        @JvmField var lastLoadTime: Long = 0L
        @JvmField var lastLocation: AmapLocation? = null

        fun update(location: AmapLocation, force: Boolean) {
            lastLocation = location
        }
    }

    fun interface Loader {
        fun load()
    }

    class GnssBridge(@JvmField val algoManager: GnssAlgoManager)

    class NetworkLocator {
        @JvmField var active: Boolean = false
        @JvmField var refreshes: Int = 0

        fun refresh() {
            refreshes++
        }
    }
}

// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util2/AppUtils.kt only; plain behaviour.
package gnssupload

import com.amap.location.support.bean.location.AmapLocation
import gnsscollect.GnssSatellite
import gnssraw.SensorSample

/** Upload settings. */
object GnssConfig {
    @JvmField var configText: String? = null
    @JvmField var networkType: Int = 0
    @JvmField var mode: Int = 0
}

/** What one GNSS report carries. */
class GnssReport {
    @JvmField var location: AmapLocation? = null
    @JvmField var locationTime: Long = 0L
    @JvmField var elapsedTime: Long = 0L
    @JvmField var wifiJson: String? = null
    @JvmField var wifiList: List<SensorSample?>? = null
    @JvmField var scanTime: Long = 0L
    @JvmField var scanElapsedTime: Long = 0L
    @JvmField var satellites: List<GnssSatellite>? = null
}

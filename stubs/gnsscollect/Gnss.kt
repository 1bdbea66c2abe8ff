// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util2/AppUtils.kt only; plain behaviour.
package gnsscollect

import com.amap.location.support.bean.gnss.AmapGnssClock
import com.amap.location.support.bean.location.AmapLocation
import gnssraw.CellSample

/** A GNSS fix summary. */
class GnssFix {
    @JvmField var squareErrors: IntArray = IntArray(0)
    @JvmField var location: AmapLocation? = null
    @JvmField var fixType: Int = 0
    @JvmField var visibleCount: Int = 0
    @JvmField var usedCount: Int = 0
    @JvmField var trackedCount: Int = 0
}

/** One satellite-measurement batch; reported is set once it was written for upload. */
class GnssSatellite {
    @JvmField var reported: Boolean = false
    @JvmField var measurements: List<CellSample?>? = null
    @JvmField var clock: AmapGnssClock? = null
    @JvmField var time: Long = 0L
    @JvmField var elapsedTime: Long = 0L
}

/** Collection policy (one instance). */
class GnssPolicy private constructor() {
    companion object {
        private val instance = GnssPolicy()

        @JvmStatic
        fun getInstance(): GnssPolicy = instance
    }
}

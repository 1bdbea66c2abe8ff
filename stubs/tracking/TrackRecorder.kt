// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package tracking

import buffers.RingBuffer
import collection.UploadConfig
import com.amap.location.support.bean.location.AmapLocation

/** Keeps up to [limit] locations; builds no upload records. */
class TrackRecorder {
    @JvmField var points: ArrayList<AmapLocation>? = null
    @JvmField var limit: Int = 0
    @JvmField var count: Int = 0
    @JvmField var lastLocation: AmapLocation? = null
    @JvmField var config: UploadConfig? = null
    @JvmField var buffer: RingBuffer? = null

    fun process(location: AmapLocation?): TrackRecord? {
        val list = points
        if (location != null && list != null && count < limit) {
            list.add(location)
            count++
            lastLocation = location
        }
        return null
    }
}

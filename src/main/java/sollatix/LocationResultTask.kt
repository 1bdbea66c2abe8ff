/*
 * Maps one AMap location answer to a Result and hands it to LocationFetcher.finishOnce with the
 * shared flag and request id. Only the first answer for a still-current request reaches the
 * callback.
 */
package sollatix

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import kotlin.jvm.internal.Ref

/** Turns an AMap answer into a result: a fix with error code 0 succeeds, anything else fails. */
internal class LocationResultTask(
    private val location: AMapLocation?,
    private val finished: Ref.BooleanRef,
    private val requestId: Int,
    private val owner: LocationFetcher,
    private val client: AMapLocationClient,
    private val callback: (Result<AMapLocation>) -> Unit,
) : Runnable {
    override fun run() {
        val result = when {
            location == null -> Result.failure(IllegalStateException("AMap returned no location"))
            // A nonzero error code fails, and the message carries both the code and AMap's error
            // text.
            location.errorCode != 0 ->
                Result.failure(IllegalStateException("AMap location failed: ${location.errorCode} ${location.errorInfo}"))
            else -> Result.success(location)
        }
        // finishOnce may still drop this result if it is late or the request was superseded.
        LocationFetcher.finishOnce(finished, requestId, owner, client, callback, result)
    }
}

/*
 * Runnable that ends a location request with an IllegalStateException timeout, passing it to
 * LocationFetcher.finishOnce with the same kind of arguments LocationResultListener carries:
 * request id, client, callback and finished flag.
 */
package sollatix

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import kotlin.jvm.internal.Ref

internal class LocationTimeoutTask(
    private val requestId: Int,
    private val client: AMapLocationClient,
    private val owner: LocationFetcher,
    private val callback: (Result<AMapLocation>) -> Unit,
    private val finished: Ref.BooleanRef,
) : Runnable {
    override fun run()  {
        val result = Result.failure<AMapLocation>(IllegalStateException("AMap location timed out"))
        LocationFetcher.finishOnce(finished, requestId, owner, client, callback, result)
    }
}

/*
 * Takes AMap location callbacks and reposts each one, even a null location, to the fetcher's
 * handler as a LocationResultTask, so the result is handled on that handler's thread with the same
 * request id, client, callback and finished flag.
 */
package sollatix

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener
import kotlin.jvm.internal.Ref

internal class LocationResultListener(
    private val requestId: Int,
    private val client: AMapLocationClient,
    private val owner: LocationFetcher,
    private val callback: (Result<AMapLocation>) -> Unit,
    private val finished: Ref.BooleanRef,
) : AMapLocationListener {
    override fun onLocationChanged(location: AMapLocation?) {
        owner.handler.post(LocationResultTask(location, finished, requestId, owner, client, callback))
    }
}

/*
 * request() first cancels any earlier request, then takes the current sequence number and starts a
 * new AMap client. The client's listener and a delayed timeout task share one finished flag.
 * Whichever of them arrives first goes through finishOnce, which releases the client. It calls
 * back only if no later request or cancel() has bumped the sequence in the meantime.
 */
package sollatix

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import kotlin.jvm.internal.Ref

/**
 * One AMap location request at a time: the result or a timeout, whichever comes first, reaches the
 * callback once; a newer request or cancel() silences the older one.
 */
internal class LocationFetcher(context: Context) {
    val handler = Handler(Looper.getMainLooper())
    private val appContext = context.applicationContext
    private var requestSeq = 0
    private var activeClient: AMapLocationClient? = null

    fun request(callback: (Result<AMapLocation>) -> Unit) {
        // Bumping the sequence here stops a still-pending earlier request from reaching its
        // callback.
        cancel()
        // This is read after cancel(), so the id equals requestSeq until the next request or
        // cancel.
        val requestId = requestSeq
        // The listener and the timeout both get this flag, so only the first of them finishes the
        // request.
        val finished = Ref.BooleanRef()
        val client = AMapLocationClient(appContext)
        activeClient = client
        client.setLocationListener(LocationResultListener(requestId, client, this, callback, finished))
        handler.postDelayed(LocationTimeoutTask(requestId, client, this, callback, finished), TIMEOUT_MILLIS)
        client.startLocation()
    }

    fun cancel() {
        // This makes every outstanding request id stale, because finishOnce compares ids against
        // this value.
        requestSeq++
        handler.removeCallbacksAndMessages(null)
        activeClient?.let { release(it) }
        activeClient = null
    }

    companion object {
        const val TIMEOUT_MILLIS = 12_000L

        private fun release(client: AMapLocationClient) {
            client.stopLocation()
            client.onDestroy()
        }

        fun finishOnce(
            finished: Ref.BooleanRef,
            requestId: Int,
            owner: LocationFetcher,
            client: AMapLocationClient,
            callback: (Result<AMapLocation>) -> Unit,
            result: Result<AMapLocation>
        ) {
            // A second arrival, such as a result after the timeout, returns here without releasing
            // the client again.
            if (finished.element) return
            finished.element = true
            release(client)
            // The field is cleared only while it still holds this client, so a newer request's
            // client is kept.
            if (owner.activeClient === client) owner.activeClient = null
            // A superseded request is released but stays silent: requestId 3 after cancel() raised
            // requestSeq to 4 returns here.
            if (requestId != owner.requestSeq) return
            callback(result)
        }
    }
}

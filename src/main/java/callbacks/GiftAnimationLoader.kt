/*
 * Checks a gift-animation URL against the current endpoint state and the URL policy on the
 * caller's thread, then passes accepted requests to one background thread. Rejected URLs get a
 * failure Result right away. Accepted ones are queued in order on the executor.
 */
package callbacks

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obdavio.qinghuan.network.QinghuanHttpClientFactory
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import app.endpoint.EndpointState
import lf.ActivityUtils
import java.util.concurrent.Executors

class GiftAnimationLoader(
    context: Context
) {
    val appContext = context.applicationContext
    val httpClient = QinghuanHttpClientFactory.create()
    /**
     * With a single worker thread, accepted loads run one at a time in the order they were
     * submitted.
     */
    val executor = Executors.newSingleThreadExecutor()
    val mainHandler = Handler(Looper.getMainLooper())
    val resourceLoader = AnimationCache(appContext)

    fun load(url: String, callback: (Result<String>) -> Unit) {
        val endpoint = ActivityUtils.endpointStatus(appContext)
        // Requires a READY endpoint and a URL that the policy accepts for the endpoint's
        // normalized base URL with type "svg". Otherwise the callback runs directly on the current
        // thread with an IllegalArgumentException.
        if (
            endpoint.state != EndpointState.READY ||
            !TrustedQinghuanUrlPolicy.isSafeGiftAnimationUrl(url, endpoint.normalizedBaseUrl, "svg")
        ) {
            callback(Result.failure(IllegalArgumentException("invalid animation url")))
            return
        }
        executor.execute(androidx.emoji2.text.l_2(this, url, callback, 1))
    }
}

/*
 * Holds the shared pieces a gift animation download uses: an HTTP client, a single-thread
 * executor, a main-thread Handler and an AnimationCache. AnimationJob reads these back from the
 * loader. URLs are screened against the trusted endpoint before queueing, downloads run one at a
 * time, and results arrive on the main thread.
 */
package callbacks

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.endpoint.EndpointState
import okhttp3.OkHttpClient
import app.util.ActivityUtils
import com.obdavio.qinghuan.network.QinghuanHttpClientFactory
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AnimationLoader(context: Context) {
    @JvmField
    val appContext: Context = context.applicationContext
    @JvmField
    val httpClient: OkHttpClient = QinghuanHttpClientFactory.create()
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    val cache = AnimationCache(appContext)

    /**
     * A rejected URL is reported at once on the calling thread, while an accepted one reports
     * later through mainHandler.
     */
    fun loadAnimation(url: String, callback: (Result<ByteArray>) -> Unit) {
        val trustedEndpoint = ActivityUtils.trustedEndpoint(appContext)
        if (trustedEndpoint.state != EndpointState.READY ||
            !TrustedQinghuanUrlPolicy.isSafeGiftAnimationUrl(url, trustedEndpoint.normalizedBaseUrl, MEDIA_TYPE)
        ) {
            callback(Result.failure(IllegalArgumentException("invalid animation url")))
            return
        }

        executor.execute(AnimationJob(this, url, trustedEndpoint, callback, AnimationJob.KIND_GIFT_ANIMATION))
    }

    companion object {
        private const val MEDIA_TYPE = "svga"
        /**
         * Includes the empty string so that responses without a Content-Type header pass the MIME
         * check.
         */
        @JvmField
        val ALLOWED_MIME_TYPES = setOf(
            "application/octet-stream",
            "application/zip",
            "application/x-svga",
            ""
        )
    }
}

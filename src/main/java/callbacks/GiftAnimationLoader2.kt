/*
 * Starts gift animation downloads by validating each request on the calling thread and handing
 * valid ones to a background task that writes into the animation cache. A rejected request gets
 * its failure callback at once, while an accepted one receives its result later on the main
 * thread.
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
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GiftAnimationLoader2(context: Context) {
    val appContext: Context = context.applicationContext
    val httpClient: OkHttpClient = QinghuanHttpClientFactory.create()
    /**
     * A single worker runs downloads one at a time, in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val mainHandler = Handler(Looper.getMainLooper())
    val animationCache = AnimationCache(appContext)

    fun loadAnimation(url: String, type: String, callback: (Result<Any?>) -> Unit) {
        // Trimming and lowercasing make " MP4 " and "mp4" equivalent for the extension and URL
        // checks.
        val normalizedType = type.trim().lowercase(Locale.ROOT)
        val config = ActivityUtils.resolveEndpoint(appContext)
        if (config.state != EndpointState.READY || normalizedType !in FileExtensions.videoExtensions ||
            !TrustedQinghuanUrlPolicy.isSafeGiftAnimationUrl(
                url,
                config.normalizedBaseUrl,
                normalizedType,
            )
        ) {
            // This failure is delivered directly on the caller's thread, not through mainHandler.
            callback(Result.failure(IllegalArgumentException("invalid animation url")))
            return
        }
        executor.execute(BackgroundCacheTask(this, url, normalizedType, config, callback))
    }

    companion object {
        /**
         * These are the content types the download task accepts after stripping parameters.
         */
        val allowedMimeTypes = setOf(
            "video/mp4",
            "video/quicktime",
            "application/octet-stream",
            "",
        )
    }
}

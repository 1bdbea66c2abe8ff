package app.update

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.network.client.ClientConfig
import app.network.client.HttpClient
import app.network.util.IoUtil
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class UpdateManager(context: Context) {
    val appContext: Context = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())

    val client = HttpClient(
        ClientConfig().apply {
            connectTimeout = IoUtil.durationMillis(20, TimeUnit.SECONDS)
            readTimeout = IoUtil.durationMillis(60, TimeUnit.SECONDS)
            writeTimeout = IoUtil.durationMillis(30, TimeUnit.SECONDS)
            pingInterval = IoUtil.durationMillis(15, TimeUnit.MINUTES)
            // Same-scheme redirects are followed. The download callback still rejects any response
            // whose final URL is not HTTPS.
            followRedirects = true
            followSslRedirects = false
            // A failed connection is reported to the caller instead of being retried silently.
            retryOnConnectionFailure = false
        },
    )

    companion object {
        fun releaseKey(
            busy: AtomicBoolean,
            key: String,
        ) {
            // The compare-and-set removes the key at most once, even when both the failure and
            // response paths reach here.
            if (busy.compareAndSet(true, false)) {
                synchronized(MessageQueue.activeKeys) { MessageQueue.activeKeys.remove(key) }
            }
        }
    }
}

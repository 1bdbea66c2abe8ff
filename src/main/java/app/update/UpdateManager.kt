/*
 * Holds the application context, a main-thread handler and the OkHttp client used for update
 * downloads, plus the helper that frees a download key.
 */
package app.update

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class UpdateManager(context: Context) {
    val appContext: Context = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())

    val client = OkHttpClient.Builder().apply {
            connectTimeout(20, TimeUnit.SECONDS)
            readTimeout(60, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
            pingInterval(15, TimeUnit.MINUTES)
            followRedirects(true)
            followSslRedirects(false)
            retryOnConnectionFailure(false)
        }.build()

    companion object {
        fun releaseKey(
            busy: AtomicBoolean,
            key: String,
        ) {
            // Only the caller that flips busy from true to false removes the key, so repeated
            // releases are no-ops.
            if (busy.compareAndSet(true, false)) {
                synchronized(MessageQueue.activeKeys) { MessageQueue.activeKeys.remove(key) }
            }
        }
    }
}

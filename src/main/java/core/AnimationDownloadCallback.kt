package core

import android.content.Context
import android.os.Handler
import android.os.Looper
import callbacks.AnimationManager

/**
 * Kind 1: a gift animation download for one type and URL ended. Every caller that waited on that
 * key is told on the main thread whether the animation is now cached.
 */
class AnimationDownloadCallback(
    private val appContext: Context,
    private val url: String,
    private val type: String,
    private val key: String,
    private val kind: Int,
) : (Result<*>) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Result<*>) {
        val waiting = synchronized(AnimationManager) {
            AnimationManager.pendingRequests.remove(key) as List<(Boolean) -> Any?>?
        } ?: return
        val ready = result.isSuccess && AnimationManager.hasCachedAnimation(appContext, url, type)
        Handler(Looper.getMainLooper()).post {
            for (callback in waiting) callback(ready)
        }
    }
}

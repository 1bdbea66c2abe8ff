/*
 * Process-wide holder that, on the first init call, creates one instance of each loader from the
 * application context. Later calls leave existing instances in place. Both methods are
 * synchronized on this object.
 */
package callbacks

import android.content.Context

object AnimationManager {
    @JvmField
    var appContext: Context? = null
    @JvmField
    var primaryLoader: GiftAnimationLoader? = null
    @JvmField
    var animationLoader: AnimationLoader? = null
    @JvmField
    var fallbackLoader: GiftAnimationLoader2? = null
    @JvmField
    val pendingRequests = LinkedHashMap<String, Any>()

    @Synchronized
    fun init(context: Context) {
        // Only the first context's application context is kept; contexts passed on later calls are
        // ignored.
        if (appContext == null) {
            appContext = context.applicationContext
        }
        if (primaryLoader == null) {
            primaryLoader = GiftAnimationLoader(
                appContext ?: throw IllegalArgumentException("Required value was null.")
            )
        }
        if (animationLoader == null) {
            animationLoader = AnimationLoader(
                appContext ?: throw IllegalArgumentException("Required value was null.")
            )
        }
        if (fallbackLoader == null) {
            fallbackLoader = GiftAnimationLoader2(
                appContext ?: throw IllegalArgumentException("Required value was null.")
            )
        }
    }

    /**
     * Builds a new AnimationCache on each call instead of using the held loaders, so it works
     * before init. A hit also refreshes the file's modified time.
     */
    @Synchronized
    fun hasCachedAnimation(context: Context, url: String, type: String): Boolean =
        AnimationCache(context).readCached(url, type) != null
}

package app.feed

/**
 * Marks the dynamic feed stale after a post was published, so the feed reloads the next time it
 * is shown (pending is read and cleared by consumeRefresh).
 */
object MainFeedRefreshCoordinator {
    @Volatile
    private var pending = false

    @JvmStatic
    fun requestRefresh() {
        pending = true
        FeedRevision.value++
    }

    @JvmStatic
    fun consumeRefresh(): Boolean {
        val wasPending = pending
        pending = false
        return wasPending
    }
}

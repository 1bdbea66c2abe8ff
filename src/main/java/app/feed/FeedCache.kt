package app.feed

/** Version of the cached feeds; bumped when who may be shown changes (a block or unblock), so a screen holding an older version reloads them. */
object FeedCache {
    @Volatile
    var version: Long = 0L

    @JvmStatic
    fun invalidate() {
        version++
    }
}

package app.chat

/** Bumped whenever conversation settings or relationships change; screens holding an older version reload. */
object ConversationSettingsCache {
    @Volatile
    var version: Long = 0L

    @JvmStatic
    fun invalidate() {
        version++
    }
}

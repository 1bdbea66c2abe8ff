package app.chat

/** Bumped whenever conversation settings or relationships change; screens holding an older version reload. */
object ConversationSettingsCache {
    @Volatile
    var version: Long = 0L

    @JvmStatic
    fun invalidate() {
        synchronized(this) { version++ }
    }

    /** The one cache, under the name ResultHandler reaches it by. */
    val shared: ConversationSettingsCache get() = this

    fun flush() = invalidate()
}

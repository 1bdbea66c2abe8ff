package app.relations

/** Version of the cached relationship lists; bumped when a relationship changes (a block or unblock), so a screen holding an older version reloads them. */
object RelationCache {
    @Volatile
    var version: Long = 0L

    @JvmStatic
    fun invalidate() {
        version++
    }
}

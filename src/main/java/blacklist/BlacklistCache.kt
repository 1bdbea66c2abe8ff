package blacklist

/** Bumped whenever the blacklist changes; screens holding an older version reload it. */
object BlacklistCache {
    @Volatile
    var version: Long = 0L

    @JvmStatic
    fun invalidate() {
        version++
    }
}

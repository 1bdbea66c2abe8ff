package app.social

/**
 * Bumped whenever the signed-in user's social state (follows, fans, stealth list) changes; screens
 * that saw an older value reload. counter is the same value as count.
 */
object SharedCounter {
    @Volatile
    var count: Long = 0L

    val counter: Long
        get() = count
}

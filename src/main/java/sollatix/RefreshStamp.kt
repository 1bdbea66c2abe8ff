package sollatix

/**
 * A stamp bumped whenever the recommended people must be fetched again (e.g. the account or the
 * city changed); a screen that saw another stamp refreshes.
 */
object RefreshStamp {
    @Volatile
    var current: Long = 0L

    fun bump() {
        current++
    }
}

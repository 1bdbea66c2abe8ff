package sollatix

/** A stamp bumped when the signed-in session changes; a retry marker from another session is stale. */
object SessionStamp {
    @Volatile
    var current: Long = 0L

    fun bump() {
        current++
    }
}

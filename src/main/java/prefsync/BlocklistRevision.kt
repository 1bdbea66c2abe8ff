package prefsync

/** Counts confirmed block/unblock changes; screens keep the value they rendered to notice newer ones. */
object BlocklistRevision {
    @Volatile
    @JvmStatic
    var counter: Long = 0L
}

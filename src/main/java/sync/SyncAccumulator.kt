package sync

/**
 * Running totals of one incremental chat history sync round, shared by every page of the round:
 * the cursors already requested, the number of cursored pages and the number of messages seen,
 * so a repeating cursor or an oversized round is stopped.
 *
 * The constructor argument is the default-arguments mask the shrinker left at the call sites; all
 * totals start empty.
 */
class SyncAccumulator(defaultsMask: Int = 0) {
    @JvmField val visitedCursors: MutableSet<String> = HashSet()

    @JvmField var pageCount: Int = 0

    @JvmField var messageCount: Int = 0
}

package app.update

/** Keys of the update downloads in flight; guarded by synchronizing on activeKeys. */
internal object MessageQueue {
    val activeKeys: MutableSet<String> = HashSet()
}

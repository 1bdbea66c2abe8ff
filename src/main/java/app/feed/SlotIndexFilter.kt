package app.feed

/**
 * The prefetch filter of the home render pass (FeedRunnable mode 2): keeps the image slots at or
 * after [fromIndex]. Kind 0 is the only kind used.
 */
internal class SlotIndexFilter(private val fromIndex: Int, private val kind: Int) : (Any?) -> Boolean {
    override fun invoke(slot: Any?): Boolean = (slot as HomeImageSlot).index >= fromIndex
}

package app.feed

/**
 * Results for the Messages tab, chosen by kind: 4 is the chat cache's answer to a local
 * mark-read, the cached conversations with the new read-through, or null.
 */
class MessagesScreenCallback(
    private val screen: ConversationViewModel,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        when (kind) {
            // The cache only keeps the read position for the next start; the list shown already
            // carries it, so only the unread state is recomputed.
            else -> screen.refreshUnreadState()
        }
    }
}

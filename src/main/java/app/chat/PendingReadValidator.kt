package app.chat

/** A stored pending read is usable when ConversationReadValidator accepts it. */
object PendingReadValidator {
    @JvmStatic
    fun isValid(pending: PendingConversationRead): Boolean = ConversationReadValidator.isValidPending(pending)
}

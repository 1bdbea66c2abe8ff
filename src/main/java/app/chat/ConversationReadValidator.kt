package app.chat

/**
 * Checks for read marks before they are stored or sent: user ids and message ids are positive
 * decimal numbers, message ids at most 4294967295, request ids lowercase UUIDs.
 */
object ConversationReadValidator {
    @JvmField
    val MESSAGE_ID_PATTERN = Regex("[1-9][0-9]{0,9}")

    private val USER_ID_PATTERN = Regex("[1-9][0-9]{0,18}")
    private val REQUEST_ID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    fun isValidUserId(userId: String): Boolean =
        userId.matches(USER_ID_PATTERN) && (userId.toLongOrNull() ?: 0L) > 0L

    fun isValidPending(pending: PendingConversationRead): Boolean =
        pending.requestId.matches(REQUEST_ID_PATTERN) &&
            isValidUserId(pending.peerUserId) &&
            pending.throughMessageId.matches(MESSAGE_ID_PATTERN) &&
            pending.throughMessageId.toLong() <= 4294967295L
}

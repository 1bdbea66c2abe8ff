/*
 * Carries a request id, peer user id and message id as strings.
 */
package app.chat

data class PendingConversationRead(
    val requestId: String,
    val peerUserId: String,
    val throughMessageId: String
)

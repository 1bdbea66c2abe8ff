/*
 * Pairs a request id with the text of one pending message.
 */
package app.chat

data class PendingText(
    val requestId: String,
    val message: String
)

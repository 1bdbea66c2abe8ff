package app.chat

/** A media message ready to send: the pending request's fields and the uploaded media URL. */
data class ChatTarget(
    val requestId: String,
    val targetUserId: String,
    val type: String,
    val durationSeconds: Int,
    val uploadedUrl: String
) {
    /** The duration as the chat screen and the sender read it, in seconds (0 for images). */
    val duration: Int get() = durationSeconds

    /** The uploaded media URL as the chat screen and the sender read it; empty before the upload. */
    val mediaUrl: String get() = uploadedUrl
}

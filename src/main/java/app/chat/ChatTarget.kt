package app.chat

/** A media message ready to send: the pending request's fields and the uploaded media URL. */
data class ChatTarget(
    val requestId: String,
    val targetUserId: String,
    val type: String,
    val durationSeconds: Int,
    val uploadedUrl: String
)

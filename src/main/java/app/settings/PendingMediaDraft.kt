package app.settings

/**
 * A greeting image or voice on its way to review: type "image" or "voice", the request id it is
 * submitted under, the local file path (the uploaded "/uploads/..." path once uploaded) and the
 * voice length in seconds (0 for images).
 */
data class PendingMediaDraft(
    val type: String,
    val requestId: String,
    val filePath: String,
    val durationSeconds: Int,
)

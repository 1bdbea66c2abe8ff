package chatflow

/**
 * A media message whose send is not yet settled, kept so a retry reuses the same request id.
 * [mediaUrl] is empty until the upload succeeded; [duration] is in seconds (0 for images).
 */
data class PendingMediaDraft(
    val requestId: String,
    val targetUserId: String,
    val type: String,
    val duration: Int,
    val mediaUrl: String,
)

package chat.cache

/**
 * One cached chat message in the ownerHash partition; requestId and revokedAt may be null.
 */
data class CachedMessage(
    val ownerHash: String,
    val peerUserId: String,
    val serverMessageId: String,
    val serverSortId: Long,
    val requestId: String?,
    val fromMe: Boolean,
    val messageType: String,
    val payload: String,
    val durationSeconds: Int,
    val read: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val revokedAt: Long?,
    val localState: String,
    val contentHash: String,
    val etag: String,
    val mimeType: String,
    val sizeBytes: Long,
    val giftJson: String,
)

package chat.cache

/**
 * Outgoing send tracked by requestId; draftRelativePath and lastErrorCategory may be null.
 */
data class CachedPendingSend(
    val ownerHash: String,
    val requestId: String,
    val peerUserId: String,
    val messageType: String,
    val payloadDigest: String,
    val draftRelativePath: String?,
    val state: String,
    val retryCount: Int,
    val lastErrorCategory: String?,
    val updatedAt: Long,
)

/*
 * One outgoing message queued for an account, keyed by request id, with its send state, retry
 * count, last error category and last update time.
 */
package chat.cache

data class CachedPendingSend(
    @JvmField val ownerHash: String,
    @JvmField val requestId: String,
    @JvmField val peerUserId: String,
    @JvmField val messageType: String,
    @JvmField val payloadDigest: String,
    @JvmField val draftRelativePath: String?,
    @JvmField val state: String,
    @JvmField val retryCount: Int,
    @JvmField val lastErrorCategory: String?,
    @JvmField val updatedAt: Long,
)

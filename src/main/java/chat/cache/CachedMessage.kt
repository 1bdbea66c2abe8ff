/*
 * One cached chat message stored per account and peer, with its server ids and sort key, sender
 * flag, type and payload, read and revoke state, local state, and attachment fields. The @JvmField
 * annotations let Java read each value as a plain field instead of through a getter.
 */
package chat.cache

data class CachedMessage(
    @JvmField val ownerHash: String,
    @JvmField val peerUserId: String,
    @JvmField val serverMessageId: String,
    @JvmField val serverSortId: Long,
    @JvmField val requestId: String?,
    @JvmField val fromMe: Boolean,
    @JvmField val messageType: String,
    @JvmField val payload: String,
    @JvmField val durationSeconds: Int,
    @JvmField val read: Boolean,
    @JvmField val createdAt: Long,
    @JvmField val updatedAt: Long,
    @JvmField val revokedAt: Long?,
    @JvmField val localState: String,
    @JvmField val contentHash: String,
    @JvmField val etag: String,
    @JvmField val mimeType: String,
    @JvmField val sizeBytes: Long,
    @JvmField val giftJson: String,
)

/*
 * Plain value record tying an owner hash and peer ID to a cleared-through message ID and a seconds
 * timestamp.
 */
package chat.cache

data class CachedConversationClearBoundary(
    @JvmField val ownerHash: String,
    @JvmField val peerUserId: String,
    @JvmField val clearedThroughMessageId: String,
    @JvmField val clearedAtSeconds: Long,
)

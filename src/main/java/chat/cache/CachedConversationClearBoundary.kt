package chat.cache

/**
 * Per-owner marker of how far a peer conversation was cleared.
 */
data class CachedConversationClearBoundary(
    val ownerHash: String,
    val peerUserId: String,
    val clearedThroughMessageId: String,
    val clearedAtSeconds: Long,
)

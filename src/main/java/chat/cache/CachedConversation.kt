package chat.cache

/**
 * One row per owner and peer. The trailing fields default to null, empty or 0, so a row can be
 * built from the paging fields alone.
 */
data class CachedConversation(
    val ownerHash: String,
    val peerUserId: String,
    val latestSyncedAt: Long,
    val oldestCachedId: String?,
    val newestCachedId: String?,
    val hasMoreBefore: Boolean,
    val nextBeforeId: String?,
    val syncCursor: String? = null,
    val conversationVersion: String = "",
    val serverTimeSeconds: Long = 0L,
    val conversationJson: String = "",
    val conversationListSyncedAt: Long = 0L,
    val localReadThroughMessageId: String = "",
    val localReadAt: Long = 0L,
)

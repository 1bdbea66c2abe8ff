/*
 * Per-owner record of one conversation's cached range and its paging and sync state;
 * loadCachedSnapshot reads hasMoreBefore, nextBeforeId and latestSyncedAt from it. Fields from
 * syncCursor onward default to null, empty strings or zero.
 */
package chat.cache

data class CachedConversation(
    @JvmField val ownerHash: String,
    @JvmField val peerUserId: String,
    @JvmField val latestSyncedAt: Long,
    @JvmField val oldestCachedId: String?,
    @JvmField val newestCachedId: String?,
    @JvmField val hasMoreBefore: Boolean,
    @JvmField val nextBeforeId: String?,
    @JvmField val syncCursor: String? = null,
    @JvmField val conversationVersion: String = "",
    @JvmField val serverTimeSeconds: Long = 0L,
    @JvmField val conversationJson: String = "",
    @JvmField val conversationListSyncedAt: Long = 0L,
    @JvmField val localReadThroughMessageId: String = "",
    @JvmField val localReadAt: Long = 0L,
)

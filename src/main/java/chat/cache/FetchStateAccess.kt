package chat.cache

/**
 * The sync state of one cached conversation after a history page was fetched: how far the cache
 * reaches back and forward, the cursors for the next older page and the next incremental sync,
 * and the server's conversation version and clock.
 */
data class FetchStateAccess(
    val ownerHash: String,
    val conversationId: String,
    val cachedAtMillis: Long,
    val oldestMessageId: String?,
    val newestMessageId: String?,
    val hasMoreBefore: Boolean,
    val nextBeforeId: String?,
    val syncCursor: String?,
    val syncEpoch: String,
    val serverTimeMillis: Long,
)

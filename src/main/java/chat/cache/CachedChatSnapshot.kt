/*
 * Cached messages of one conversation plus its paging and last-sync state.
 */
package chat.cache

import app.chat.ChatMessage

data class CachedChatSnapshot(
    val messages: ArrayList<ChatMessage>,
    val hasMore: Boolean,
    val nextBeforeId: String?,
    val lastSyncedAt: Long,
)

/*
 * Holds one page of chat history with its paging cursor, and optional sync data whose fields
 * default to empty lists, false, null, an empty string and zero.
 */
package com.obdavio.qinghuan.network

data class ChatHistoryPage(
    val messages: List<RemoteChatMessage>,
    val total: Int,
    val hasMore: Boolean,
    val nextBeforeId: String?,
    val newMessages: List<RemoteChatMessage> = emptyList(),
    val messageUpdates: List<RemoteChatMessageUpdate> = emptyList(),
    val syncHasMore: Boolean = false,
    val nextSyncCursor: String? = null,
    val conversationVersion: String = "",
    val serverTimeSeconds: Long = 0,
)

/*
 * Holds one chat message as immutable values, with optional media details and an optional gift.
 */
package com.obdavio.qinghuan.network

/**
 * Trailing fields default to empty, zero or null, so callers can leave out media metadata and
 * gift.
 */
data class RemoteChatMessage(
    val id: String,
    val fromUserId: String,
    val toUserId: String,
    val mine: Boolean,
    val messageType: String,
    val content: String,
    val mediaUrl: String,
    val durationSeconds: Int,
    val messageStatus: String,
    val isRead: Boolean,
    val createdAtSeconds: Long,
    val timeLabel: String,
    val contentHash: String = "",
    val etag: String = "",
    val mimeType: String = "",
    val sizeBytes: Long = 0L,
    val gift: RemoteGiftMessage? = null
)

/*
 * Immutable reply to marking a conversation read; as a data class, its equality and copy cover all
 * six fields.
 */
package com.obdavio.qinghuan.network

data class ReadConversationResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val peerUserId: String,
    val readThroughMessageId: String,
    val unreadCount: Int,
    val updatedAtSeconds: Long,
)

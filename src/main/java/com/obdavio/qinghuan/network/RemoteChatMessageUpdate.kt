/*
 * Carries a status and read-flag change for one message, matched by its id.
 */
package com.obdavio.qinghuan.network

data class RemoteChatMessageUpdate(
    val id: String,
    val messageStatus: String,
    val isRead: Boolean,
    val updatedAtSeconds: Long
)

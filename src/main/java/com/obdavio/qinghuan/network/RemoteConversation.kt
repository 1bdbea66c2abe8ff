/*
 * Value record pairing a conversation's peer with its remark name, mute and pin flags,
 * latest-message summary and unread count.
 */
package com.obdavio.qinghuan.network

/**
 * As a data class, equality and copy cover every field; lastFromMe is false when omitted.
 */
data class RemoteConversation(
    val person: RemotePerson,
    val remarkName: String,
    val muted: Boolean,
    val pinned: Boolean,
    val lastContent: String,
    val lastTimeSeconds: Long,
    val lastTimeLabel: String,
    val messageType: String,
    val messageStatus: String,
    val lastMessageId: String,
    val unreadCount: Int,
    val isCloseFriend: Boolean,
    val lastFromMe: Boolean = false
)

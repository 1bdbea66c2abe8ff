/*
 * Per-peer conversation settings: remark name, mute and pin flags, plus an update timestamp.
 */
package com.obdavio.qinghuan.network

data class RemoteConversationSetting(
    val peerUserId: String,
    val remarkName: String,
    val muted: Boolean,
    val pinned: Boolean,
    val updatedAtSeconds: Long
)

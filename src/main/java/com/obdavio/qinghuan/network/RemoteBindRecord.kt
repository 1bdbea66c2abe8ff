package com.obdavio.qinghuan.network

/**
 * 绑定记录项。
 */
data class RemoteBindRecord(
    val id: String,
    val type: String,
    val targetUserId: String,
    val targetNickname: String,
    val status: String,
    val createdAt: String,
    val proofCount: Int
)

package com.obdavio.qinghuan.network

/**
 * 通话中的对端用户资料。
 */
data class RemoteCallPeer(
    val id: String,
    val nickname: String,
    val avatarUrl: String
)

package com.obdavio.qinghuan.network

/**
 * 黑名单中的一条记录。
 */
data class RemoteBlacklistEntry(
    val id: String,
    val person: RemotePerson,
    val timeLabel: String
)

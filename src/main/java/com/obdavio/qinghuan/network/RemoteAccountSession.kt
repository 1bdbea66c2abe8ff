package com.obdavio.qinghuan.network

/**
 * 账户设备/会话项。
 */
data class RemoteAccountSession(
    val sessionId: String,
    val current: Boolean,
    val deviceName: String,
    val platform: String,
    val appVersion: String,
    val createdAtSeconds: Long,
    val lastActiveAtSeconds: Long,
    val status: String
)

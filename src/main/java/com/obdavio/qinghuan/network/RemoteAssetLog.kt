package com.obdavio.qinghuan.network

/**
 * 资产流水项。
 */
data class RemoteAssetLog(
    val id: String,
    val amount: Double,
    val memo: String,
    val displayTitle: String,
    val createdAtSeconds: Long,
    val timeLabel: String
)

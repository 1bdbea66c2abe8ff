/*
 * Holds one withdrawal's points, amount, status with its label, and creation time as read-only
 * values.
 */
package com.obdavio.qinghuan.network

data class RemoteWithdrawal(
    val id: String,
    val points: Double,
    val amount: Double,
    val status: String,
    val statusLabel: String,
    val createdAtSeconds: Long,
    val timeLabel: String,
)

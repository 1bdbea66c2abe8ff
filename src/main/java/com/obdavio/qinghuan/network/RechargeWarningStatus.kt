/*
 * Snapshot of warning state: the enabled flag, threshold and cumulative amounts, gate, status, and
 * the current application, which is null when there is none.
 */
package com.obdavio.qinghuan.network

data class RechargeWarningStatus(
    val enabled: Boolean,
    val thresholdAmount: Double,
    val cumulativeAmount: Double,
    val gate: String,
    val status: String,
    val currentApplication: RechargeWarningApplication?
)

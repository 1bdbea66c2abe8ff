/*
 * Outcome of a restore request: restored and dismissed counts, request id and flag, and a seconds
 * timestamp.
 */
package com.obdavio.qinghuan.network

data class DynamicDismissRestoreResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val restoredCount: Int,
    val dismissedCount: Int,
    val updatedAtSeconds: Long,
)

/*
 * Holds one consume outcome: request id, allowed and already-processed flags, target, quota.
 */
package com.obdavio.qinghuan.network

data class EncounterConsumeResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val allowed: Boolean,
    val targetUserId: String,
    val quota: EncounterQuotaStatus
)

/*
 * Reports a privacy change: request ID, already-processed flag, hideCity and updatedAtSeconds.
 */
package com.obdavio.qinghuan.network

data class PrivacyMutationResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val hideCity: Boolean,
    val updatedAtSeconds: Long,
)

/*
 * Immutable result of a teenager-mode mutation: request id, alreadyProcessed flag, enabled state,
 * timestamp.
 */
package com.obdavio.qinghuan.network

data class TeenagerModeMutationResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val enabled: Boolean,
    val updatedAtSeconds: Long
)

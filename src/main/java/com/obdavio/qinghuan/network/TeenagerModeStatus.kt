/*
 * Immutable teenager-mode snapshot: enabled flag, failedAttempts count and two second-based
 * timestamps.
 */
package com.obdavio.qinghuan.network

data class TeenagerModeStatus(
    val enabled: Boolean,
    val updatedAtSeconds: Long,
    val failedAttempts: Int,
    val lockedUntilSeconds: Long
)

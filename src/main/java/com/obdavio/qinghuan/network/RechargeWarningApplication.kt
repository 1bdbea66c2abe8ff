/*
 * Immutable record of one warning application: its status, rejection reason and submission time in
 * seconds.
 */
package com.obdavio.qinghuan.network

data class RechargeWarningApplication(
    val id: String,
    val status: String,
    val rejectionReason: String,
    val submittedAtSeconds: Long
)

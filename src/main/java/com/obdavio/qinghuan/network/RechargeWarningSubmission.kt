/*
 * Result of submitting a warning application: the application id, its status and an
 * already-processed flag.
 */
package com.obdavio.qinghuan.network

data class RechargeWarningSubmission(
    val alreadyProcessed: Boolean,
    val applicationId: String,
    val status: String
)

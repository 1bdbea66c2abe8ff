/*
 * Pairs a confirmation id with a flag telling whether the request was already processed.
 */
package com.obdavio.qinghuan.network

data class RechargeWarningConfirmation(
    val alreadyProcessed: Boolean,
    val confirmationId: String
)

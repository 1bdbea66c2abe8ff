/*
 * Immutable snapshot of withdrawal state: balance, fee rate, verification and binding flags, and
 * the offered options.
 */
package com.obdavio.qinghuan.network

data class WithdrawalInfo(
    val enabled: Boolean,
    val provider: String,
    val balance: Double,
    val feeRate: Double,
    val verified: Boolean,
    val accountAllowed: Boolean,
    val officialBindingRequired: Boolean,
    val officialBindingReady: Boolean,
    val officialBindingValid: Boolean,
    val options: List<WithdrawalOption>,
)

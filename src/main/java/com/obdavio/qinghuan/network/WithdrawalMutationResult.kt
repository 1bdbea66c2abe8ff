/*
 * Immutable outcome of a withdrawal request, with its record and balance.
 */
package com.obdavio.qinghuan.network

data class WithdrawalMutationResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val withdrawal: RemoteWithdrawal,
    val balance: Double,
)

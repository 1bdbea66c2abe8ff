/*
 * One withdrawal choice, identified by id, pairing an amount with points.
 */
package com.obdavio.qinghuan.network

data class WithdrawalOption(
    val id: String,
    val amount: Double,
    val points: Double,
)

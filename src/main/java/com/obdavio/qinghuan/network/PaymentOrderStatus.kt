/*
 * Holds a payment order's number, type, status text and amount as immutable values.
 */
package com.obdavio.qinghuan.network

data class PaymentOrderStatus(
    val orderNo: String,
    val orderType: String,
    val status: String,
    val amount: Double,
)

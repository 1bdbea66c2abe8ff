/*
 * Result of creating a payment order: request ID, already-processed flag, order details and
 * provider.
 */
package com.obdavio.qinghuan.network

data class PaymentOrderCreation(val requestId: String, val alreadyProcessed: Boolean, val orderNo: String, val orderType: String, val amount: Double, val provider: String)

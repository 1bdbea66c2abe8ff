/*
 * Bundles provider pay parameters with the order number, type, amount and provider.
 */
package com.obdavio.qinghuan.network

data class PaymentLaunch(val payParams: String, val orderNo: String, val orderType: String, val amount: Double, val provider: String)

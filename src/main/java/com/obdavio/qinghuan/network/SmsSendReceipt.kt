/*
 * Records an SMS send's purpose with its expiry and resend delays, both in seconds.
 */
package com.obdavio.qinghuan.network

internal data class SmsSendReceipt(
    val purpose: String,
    val expiresInSeconds: Int,
    val resendAfterSeconds: Int,
)

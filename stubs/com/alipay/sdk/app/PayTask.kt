/*
 * Stand-in for the Alipay payment SDK's PayTask (a billing service that can't be had here).
 * Only the members the app calls. It never takes money: every payment answers unpaid
 * (resultStatus 4000), so the app's unpaid path runs and the order stays unpaid on the server.
 */
package com.alipay.sdk.app

import android.content.Context

class PayTask(private val context: Context) {
    /** No loading view is shown by this stand-in, so there is nothing to dismiss. */
    fun dismissLoading() {}

    /** Blocks like the real call would; answers the unpaid result. */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> = mapOf(
        "resultStatus" to "4000",
        "memo" to "支付宝支付服务不可用，订单未支付",
        "result" to "",
    )
}

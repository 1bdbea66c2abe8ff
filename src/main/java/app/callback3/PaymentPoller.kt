package app.callback3

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.auth.AuthSessionStore
import app.util3.AppUtils2
import callbacks.ResultHandler
import com.alipay.sdk.app.PayTask
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.PaymentLaunch
import com.obdavio.qinghuan.network.PaymentOrderCreation
import com.obdavio.qinghuan.network.PaymentOrderStatus
import com.obdavio.qinghuan.network.QinghuanApiClient
import app.profile.UploadChainCallback
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

/**
 * Runs one payment at a time: fetches the order's launch parameters, hands them to Alipay or
 * WeChat Pay, then polls the order status until the server reports it paid, refunded, or the
 * retry delays run out. Every launch bumps generation; replies carrying an older generation are
 * dropped. onSettled receives LocationTimeoutTask once paid, a PaymentError or a PaymentPending.
 */
class PaymentPoller(
    private val context: Context,
    val apiClient: QinghuanApiClient,
    private val sessionStore: AuthSessionStore?,
) {
    constructor(context: Context) : this(context, QinghuanApiClient(context), null)

    constructor(activity: Activity, apiClient: QinghuanApiClient, sessionStore: AuthSessionStore) :
        this(activity as Context, apiClient, sessionStore)

    /** A payment handed to the pay app and not yet settled. */
    class Pending(val generation: Int, val order: PaymentOrderCreation, val onSettled: (Any?) -> Unit)

    /** The settle callback a pay-app result (PaySuccess, PayCancelled, PayFailure) goes to. */
    class PendingCallback(val callback: (Any?) -> Unit)

    /** An older screen's single-result request. */
    class PendingRequest(val onResult: (Any?) -> Unit)

    val handler = Handler(Looper.getMainLooper())
    var generation = 0
    var pending: Pending? = null
    var pendingCallback: PendingCallback? = null
    var pendingRequest: PendingRequest? = null

    fun isActive(token: Int): Boolean = token == generation && pending?.generation == token

    fun isCurrentPoll(token: Int): Boolean = isActive(token)

    /** Starts (or restarts) the payment of order; onSettled runs once with the outcome. */
    fun launch(order: PaymentOrderCreation, onSettled: (Any?) -> Unit) {
        generation++
        handler.removeCallbacksAndMessages(null)
        val token = generation
        val settle: (Any?) -> Unit = { outcome ->
            if (pending?.generation == token) pending = null
            onSettled(outcome)
        }
        pending = Pending(token, order, settle)
        pendingCallback = PendingCallback(settle)
        apiClient.paymentLaunch(order.orderNo) { result: ApiResult<PaymentLaunch> ->
            if (!isActive(token)) return@paymentLaunch
            when (result) {
                is ApiResult.Success -> openPayApp(token, result.value)
                is ApiResult.Failure -> settleWith(token, PaymentError(result.error.userMessage))
            }
        }
    }

    /** Polls the pending order again from the first delay (after returning to the screen). */
    fun poll(generation: Int) {
        val current = pending ?: return
        if (current.generation != generation || this.generation != generation) return
        queryOrderStatus(current.order, generation, 0, current.onSettled)
    }

    /** The pay app reported success: confirm it with the server. */
    fun onPaymentSucceeded() {
        val current = pending ?: return
        pendingCallback = null
        queryOrderStatus(current.order, current.generation, 0, current.onSettled)
    }

    fun queryOrderStatus(order: PaymentOrderCreation, attempt: Int, step: Int, callback: Function1<*, *>) {
        if (!isActive(attempt)) return
        @Suppress("UNCHECKED_CAST")
        val onSettled = callback as (Any?) -> Unit
        apiClient.paymentOrderStatus(order.orderNo) { result: ApiResult<PaymentOrderStatus> ->
            UploadChainCallback(attempt, step, order, onSettled, this).invoke(result)
        }
    }

    private fun settleWith(token: Int, outcome: Any) {
        if (!isActive(token)) return
        val callback = pending?.onSettled ?: return
        pendingCallback = null
        callback(outcome)
    }

    private fun openPayApp(token: Int, launch: PaymentLaunch) {
        when (launch.provider.lowercase()) {
            "alipay" -> Thread {
                val answer = runCatching { PayTask(context).payV2(launch.payParams, true) }.getOrNull().orEmpty()
                handler.post {
                    if (!isActive(token)) return@post
                    when (answer["resultStatus"]) {
                        // Paid or still being processed: the server decides.
                        "9000", "8000", "6004" -> onPaymentSucceeded()
                        "6001" -> settleWith(token, PaymentError("支付已取消"))
                        else -> settleWith(token, PaymentError(answer["memo"].orEmpty().ifBlank { "支付宝支付未完成" }))
                    }
                }
            }.start()
            "wechat" -> {
                val sent = runCatching {
                    val params = JSONObject(launch.payParams)
                    val appId = params.optString("appid", params.optString("app_id"))
                    val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
                    api.registerApp(appId)
                    AppUtils2.wxApi = api
                    context.getSharedPreferences("qh_wechat_pay_runtime", Context.MODE_PRIVATE)
                        .edit().putString("last_public_app_id", appId).apply()
                    // WXPayEntryActivity hands the result to this handler.
                    AppUtils2.networkConfig = ResultHandler(this, token, 4)
                    api.sendReq(PayReq().apply {
                        this.appId = appId
                        partnerId = params.optString("partnerid", params.optString("partner_id"))
                        prepayId = params.optString("prepayid", params.optString("prepay_id"))
                        packageValue = params.optString("package", "Sign=WXPay")
                        nonceStr = params.optString("noncestr", params.optString("nonce_str"))
                        timeStamp = params.optString("timestamp")
                        sign = params.optString("sign")
                    })
                }.getOrDefault(false)
                if (!sent) {
                    AppUtils2.networkConfig = null
                    settleWith(token, PaymentError("无法调起微信支付，请确认已安装微信"))
                }
            }
            else -> settleWith(token, PaymentError("暂不支持该支付方式"))
        }
    }

    companion object {
        /** Milliseconds before each status query; after the last one the order settles as pending. */
        @JvmField
        val retryDelays = longArrayOf(0L, 1500L, 2000L, 3000L, 5000L, 8000L)
    }
}

/*
 * Receives WeChat Pay results sent back to the app through the WeChat open SDK. Every incoming
 * intent, on first creation or when the activity is reused, goes through handlePayIntent. That
 * method resolves the app id from memory or from preferences, obtains an IWXAPI, and lets the SDK
 * dispatch the intent. The SDK then calls onResp, which turns the error code into a pay outcome
 * for a one-shot callback and closes the activity. If no app id exists, or the SDK does not handle
 * the intent, the activity closes at once.
 */
package com.obdavio.qinghuan.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.util3.AppUtils2
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import checkout.PayCancelled
import checkout.PayFailure
import checkout.PaySuccess

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handlePayIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the stored intent keeps getIntent in line with the intent being handled.
        setIntent(intent)
        handlePayIntent(intent)
    }

    override fun onReq(baseReq: BaseReq?) = Unit

    override fun onResp(baseResp: BaseResp?) {
        // A missing response counts as a general error and falls through to the generic PayFailure
        // branch.
        val errorCode = baseResp?.errCode ?: BaseResp.ErrCode.ERR_COMM
        // A null or blank errStr is replaced by the fixed failure text.
        val message = baseResp?.errStr
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "微信支付失败，请稍后重试"
        val callback = AppUtils2.networkConfig
        // The callback is cleared before it runs, so a second response cannot deliver another
        // outcome.
        if (callback != null) {
            AppUtils2.networkConfig = null
            callback(
                when (errorCode) {
                    BaseResp.ErrCode.ERR_OK -> PaySuccess
                    BaseResp.ErrCode.ERR_USER_CANCEL -> PayCancelled
                    BaseResp.ErrCode.ERR_AUTH_DENIED ->
                        PayFailure("微信支付授权失败")
                    BaseResp.ErrCode.ERR_UNSUPPORT ->
                        PayFailure("当前微信版本不支持支付")
                    else -> PayFailure(message)
                },
            )
        }
        // The activity closes after every response, including one with no pending callback.
        finish()
    }

    fun handlePayIntent(intent: Intent) {
        // The in-memory id is preferred. The persisted id covers the case where the process was
        // restarted and the in-memory value is blank.
        val appId = if (AppUtils2.appId.isBlank()) {
            getSharedPreferences(
                "qh_wechat_pay_runtime",
                Context.MODE_PRIVATE,
            ).getString("last_public_app_id", "").orEmpty()
        } else {
            AppUtils2.appId
        }
        val handledByWeChat = appId.isNotBlank() && run {
            val applicationContext = applicationContext
            // The cached API is reused only when it was registered for this same app id. Otherwise
            // a new one is created, registered, and both it and the id are stored for later calls.
            val api: IWXAPI = AppUtils2.wxApi?.takeIf { AppUtils2.appId == appId }
                ?: WXAPIFactory.createWXAPI(applicationContext, appId, true)
                    .also { createdApi ->
                        createdApi.registerApp(appId)
                        AppUtils2.wxApi = createdApi
                        AppUtils2.appId = appId
                        applicationContext.getSharedPreferences(
                            "qh_wechat_pay_runtime",
                            Context.MODE_PRIVATE,
                        ).edit()
                            .putString(
                                "last_public_app_id",
                                appId,
                            )
                            .apply()
                    }
            // handleIntent returns whether the SDK accepted the intent. When it returns true,
            // closing is left to onResp.
            api.handleIntent(intent, this)
        }
        if (!handledByWeChat) {
            finish()
        }
    }
}

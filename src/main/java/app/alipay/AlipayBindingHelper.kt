/*
 * Runs Alipay's authV2 on a new thread, turns its result map into an AlipayAuthResult and posts
 * that through mainHandler, so callback always runs on the main thread. An exception from the SDK
 * or from parsing becomes FAILED with a blank code.
 */
package app.alipay

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.AuthTask

/**
 * Runs Alipay's account authorisation off the main thread and hands the outcome back on it.
 * Throws when the authorisation cannot be started (blank auth info).
 */
class AlipayBindingHelper {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun startAuth(activity: Activity, authInfo: String, callback: (AlipayAuthResult) -> Any?) {
        require(authInfo.isNotBlank()) { "authInfo is blank" }
        Thread {
            val outcome = runCatching { AuthTask(activity).authV2(authInfo, true) }
                .map(::toResult)
                .getOrDefault(AlipayAuthResult(AlipayAuthResult.Status.FAILED, ""))
            mainHandler.post { callback(outcome) }
        }.start()
    }

    private fun toResult(answer: Map<String, String>): AlipayAuthResult {
        val status = answer["resultStatus"].orEmpty()
        if (status == "6001") return AlipayAuthResult(AlipayAuthResult.Status.CANCELLED, "")
        // The result string is parsed as a query by putting a fixed URI prefix in front of it, so
        // "result_code=200&auth_code=X" gives the auth code X.
        val fields = Uri.parse("qinghuan://auth?" + answer["result"].orEmpty())
        val code = fields.getQueryParameter("auth_code").orEmpty()
        return if (status == "9000" && fields.getQueryParameter("result_code") == "200" && code.isNotBlank()) {
            AlipayAuthResult(AlipayAuthResult.Status.SUCCESS, code)
        } else {
            AlipayAuthResult(AlipayAuthResult.Status.FAILED, "")
        }
    }
}

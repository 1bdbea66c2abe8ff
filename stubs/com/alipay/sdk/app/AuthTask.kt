/*
 * Stand-in for the Alipay account authorisation SDK's AuthTask (a sign-in service that can't be
 * had here). Only the member the app calls. It answers as a signed-in user who agreed: result
 * code 200 with an auth code the stand-in server accepts, "sandbox_" followed by the state the
 * server put into the auth info (its "state" parameter, or the whole info when it has none).
 */
package com.alipay.sdk.app

import android.app.Activity
import android.net.Uri

class AuthTask(private val activity: Activity) {
    fun authV2(authInfo: String, showLoading: Boolean): Map<String, String> {
        val state = runCatching { Uri.parse("qinghuan://auth?$authInfo").getQueryParameter("state") }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: authInfo
        val authCode = "sandbox_$state"
        return mapOf(
            "resultStatus" to "9000",
            "memo" to "",
            "result" to "success=true&result_code=200&auth_code=${Uri.encode(authCode)}&user_id=",
        )
    }

    /** Set once the authorisation is cancelled. */
    @JvmField var cancelled: Boolean = false

    companion object {
        /** Cancels the authorisation of [task]. */
        @JvmStatic
        fun a(task: AuthTask) {
            task.cancelled = true
        }
    }
}

/*
 * Handles asynchronous results for the account security screen. The constructor's kind picks one
 * of four roles: storing a verification code, finishing a mobile number change, or finishing a
 * device session revoke. Each role writes its outcome into fields on the shared
 * AccountSecurityActivity. It then drives the next screen step. Each result is cast to the type
 * its role expects, so a result of the wrong type throws ClassCastException.
 */
package app.settings

import android.content.Intent
import android.widget.Toast
import com.obdavio.qinghuan.auth.LoginActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.MobileChangeResult
import com.obdavio.qinghuan.network.SessionRevokeResult
import com.obdavio.qinghuan.settings.AccountSecurityActivity

internal class AccountSecurityCallback2(
    val activity: AccountSecurityActivity,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        when (kind) {
            // Kinds 0 and 1 only store the delivered code string. Kind 1 fills the new number's
            // code and kind 0 the current number's code.
            1 -> activity.newMobileCode = result as String
            0 -> activity.currentMobileCode = result as String
            2 -> {
                val requestResult = result as ApiResult<*>
                // The submitting flag is cleared before branching, so both success and failure
                // allow another submit.
                activity.mobileSubmitting = false
                when (requestResult) {
                    is ApiResult.Success<*> -> {
                        @Suppress("UNCHECKED_CAST")
                        val success = requestResult as ApiResult.Success<MobileChangeResult>
                        activity.cancelCountdown()
                        activity.authUser = success.value.user
                        // If the returned user is still the current one, the change is reported
                        // and the screen closes. Otherwise the local session is cleared and login
                        // opens with CLEAR_TASK and NEW_TASK, so no earlier screen stays on the
                        // back stack.
                        if (activity.sessionManager.isCurrentUser(success.value.user)) {
                            Toast.makeText(activity, "手机号已修改", Toast.LENGTH_LONG).show()
                            activity.finish()
                        } else {
                            activity.sessionManager.clearSession()
                            activity.startActivity(
                                Intent(activity, LoginActivity::class.java)
                                    .putExtra("notice", "手机号已修改，请重新登录")
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                    is ApiResult.Failure -> {
                        // The button is restored to enabled, fully opaque and labelled again, so
                        // the user can retry.
                        activity.primaryActionButton?.apply {
                            isEnabled = true
                            alpha = 1f
                            text = "确认修改手机号"
                        }
                        Toast.makeText(
                            activity,
                            requestResult.error.userMessage,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            else -> when (val revokeResult = result as ApiResult<*>) {
                is ApiResult.Success<*> -> {
                    activity.revokingSessionId = ""
                    // If this device's own session was revoked, local session data is dropped and
                    // login starts as a fresh task. Otherwise only the device list is reloaded.
                    if ((revokeResult.value as SessionRevokeResult).currentSessionRevoked) {
                        activity.sessionManager.clearSession()
                        activity.startActivity(
                            Intent(activity, LoginActivity::class.java)
                                .putExtra("notice", "当前设备已退出登录")
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } else {
                        Toast.makeText(activity, "目标设备已退出登录", Toast.LENGTH_LONG).show()
                        activity.loadDevices()
                    }
                }
                is ApiResult.Failure -> {
                    activity.revokingSessionId = ""
                    activity.render()
                    val manager = activity.deviceSessionStore
                    // A retry hint is appended to the server message only when a pending revoke is
                    // stored for the current user. With no current user id the hint is left out.
                    val hasPending = manager.currentUserId()?.let(manager::loadPendingRevoke) != null
                    Toast.makeText(
                        activity,
                        revokeResult.error.userMessage + if (hasPending) "；原请求已保留，请重试确认" else "",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}

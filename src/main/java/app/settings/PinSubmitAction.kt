/*
 * Runs when the teenager-mode PIN is submitted. It checks the input, marks the activity as
 * submitting, and sends an enable or disable request whose result reaches SettingsResultCallback
 * in mode 2. A per-user entry in AccountSessionManager.pendingIds, added under its LOCK, stops a
 * second request for that user. Failures after that point are passed through
 * AccountSessionManager.completeRequest. A new request id is saved through teenagerModeStore
 * before the call, so an unconfirmed request can be sent again with the same id.
 */
package app.settings

import android.widget.EditText
import callbacks.ResultCallback
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.settings.SafetySettingsActivity
import java.util.Locale
import java.util.UUID

internal class PinSubmitAction(
    val activity: SafetySettingsActivity,
    val requireTeenagerMode: Boolean,
    val pinInput: EditText,
    val enabled: Boolean
) : () -> Unit {
    override fun invoke() {
        // Does nothing while a submit is in flight or when requireTeenagerMode is set.
        if (!activity.teenagerSubmitting && !requireTeenagerMode) {
            val pin = pinInput.text.toString()
            // Input that does not match CountFormatter.YEAR_REGEX only gets a field error; a match
            // clears the field before anything is sent.
            if (pin.matches(CountFormatter.YEAR_REGEX)) {
                pinInput.text.clear()
                // enabled is the current state, so the request asks for the opposite.
                val enable = !enabled
                if (!activity.teenagerLoading && !activity.teenagerSubmitting) {
                    activity.teenagerSubmitting = true
                    activity.teenagerError = ""
                    // Renders before any request so the section shows the submitting state.
                    activity.renderSection()
                    val repository = activity.teenagerRepository
                    val callback = SettingsResultCallback(activity, 2)
                    val userId = repository.currentUserId()
                    // With no signed-in user, an Unauthorized failure goes straight to the
                    // callback and nothing is sent.
                    if (userId == null) {
                        callback(ApiResult.Failure(ApiFailure.Unauthorized()))
                    } else if (!pin.matches(CountFormatter.YEAR_REGEX)) {
                        callback(ApiResult.Failure(ApiFailure.Business(-1, "请输入 4 位数字守护密码")))
                    } else {
                        // Only one teenager-mode request per user may be in flight.
                        val added = synchronized(AccountSessionManager.LOCK) {
                            AccountSessionManager.pendingIds.add(userId)
                        }
                        // add returns false when the id is already present, meaning a request for
                        // this user is still running.
                        if (!added) {
                            callback(ApiResult.Failure(ApiFailure.Business(-1, "青少年模式请求正在处理，请稍候")))
                        } else {
                            val pending = repository.loadTeenagerMode(userId)
                            // A stored request for the other target state blocks this one until it
                            // is confirmed.
                            if (pending != null && pending.enabled != enable) {
                                AccountSessionManager.completeRequest(
                                    userId,
                                    ApiResult.Failure(ApiFailure.Business(-1, "上一条青少年模式请求尚未确认，请先重试原操作")),
                                    callback
                                )
                            } else {
                                // An unconfirmed request for the same target state is sent again with its id.
                                val request = pending ?: PendingTeenagerModeMutation(UUID.randomUUID().toString().lowercase(Locale.ROOT), enable)
                                // A new request must be stored before it is sent; if storing
                                // fails, nothing goes out.
                                if (pending == null && !repository.teenagerModeStore.savePending(userId, request)) {
                                    AccountSessionManager.completeRequest(
                                        userId,
                                        ApiResult.Failure(ApiFailure.Configuration("无法安全保存青少年模式请求")),
                                        callback
                                    )
                                    return
                                }
                                val apiCallback = ResultCallback(11, request, repository, userId, callback)
                                // enabled false means the mode is off now, so this call turns it
                                // on.
                                if (!enabled) {
                                    repository.apiClient.enableTeenagerMode(request.requestId, pin, apiCallback)
                                } else {
                                    repository.apiClient.disableTeenagerMode(request.requestId, pin, apiCallback)
                                }
                            }
                        }
                    }
                }
            } else {
                pinInput.error = "请输入 4 位数字密码"
            }
        }
    }
}

/*
 * Applies a settings API result to SafetySettingsActivity, with mode choosing the section: 0 for
 * notifications, 1 for privacy, and any other value for teenager mode. Each branch first clears
 * that section's submitting flag, so a new submit is allowed whatever the outcome. On success it
 * stores the server's value and clears the error; on failure it stores the error's userMessage.
 * Both outcomes show a toast. A result that is neither Success nor Failure only clears the flag
 * and, for modes 0 and 1, re-renders.
 */
package app.settings

import android.app.Activity
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteNotificationSetting
import com.obdavio.qinghuan.network.RemotePrivacySetting
import com.obdavio.qinghuan.network.TeenagerModeStatus
import com.obdavio.qinghuan.settings.SafetySettingsActivity

internal class SettingsResultCallback(val activity: SafetySettingsActivity, val mode: Int) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        when (mode) {
            0 -> {
                activity.notificationSubmitting = false
                if (result is ApiResult.Success) {
                    // The cast expects a RemoteNotificationSetting payload; any other type throws
                    // ClassCastException.
                    activity.notificationSetting = result.value as RemoteNotificationSetting
                    activity.notificationError = ""
                    Toast.makeText(activity, "示例平台已确认通知设置", Toast.LENGTH_SHORT).show()
                } else if (result is ApiResult.Failure) {
                    activity.notificationError = result.error.userMessage
                    Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_LONG).show()
                }
                activity.renderSection()
            }
            1 -> {
                activity.privacySubmitting = false
                if (result is ApiResult.Success) {
                    activity.hideCityPreference = (result.value as RemotePrivacySetting).hideCity
                    activity.privacyError = ""
                    // Updates both the stored preference field and the activity through
                    // updateHideCity.
                    activity.updateHideCity((result.value as RemotePrivacySetting).hideCity)
                    Toast.makeText(activity, "隐私设置已由服务器确认", Toast.LENGTH_SHORT).show()
                } else if (result is ApiResult.Failure) {
                    activity.privacyError = result.error.userMessage
                    Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_LONG).show()
                }
                activity.renderSection()
            }
            else -> {
                activity.teenagerSubmitting = false
                if (result is ApiResult.Success) {
                    activity.teenagerStatus = result.value as TeenagerModeStatus
                    activity.teenagerEnabledPreference = (result.value as TeenagerModeStatus).enabled
                    activity.teenagerError = ""
                    // The confirmed state replaces the status, the preference field and the
                    // activity's enabled flag.
                    activity.updateTeenagerEnabled((result.value as TeenagerModeStatus).enabled)
                    Toast.makeText(
                        activity,
                        if ((result.value as TeenagerModeStatus).enabled) "青少年模式已由服务器开启" else "青少年模式已由服务器退出",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Turning the mode off with pinRequired (the entry gate) set closes the screen with
                    // RESULT_OK and skips the bar update.
                    if (!(result.value as TeenagerModeStatus).enabled && activity.pinRequired) {
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    } else {
                        activity.renderSection()
                    }
                } else if (result is ApiResult.Failure) {
                    activity.teenagerError = result.error.userMessage
                    Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_LONG).show()
                    // On failure the state is reloaded at once if the screen is at least STARTED;
                    // otherwise teenagerPendingRetry marks a reload for later.
                    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        activity.loadTeenagerMode()
                    } else {
                        activity.teenagerPendingRetry = true
                    }
                }
            }
        }
    }
}

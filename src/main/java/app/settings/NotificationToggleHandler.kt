package app.settings

import com.obdavio.qinghuan.network.RemoteNotificationSetting
import com.obdavio.qinghuan.settings.SafetySettingsActivity

/**
 * Branch 0 sets the in-app message alert, branch 1 its sound; any other value sets vibration
 * (the rows SafetySettingsActivity builds).
 */
class NotificationToggleHandler(
    private val activity: SafetySettingsActivity,
    private val setting: RemoteNotificationSetting,
    private val branch: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val enabled = value as Boolean
        when (branch) {
            // Each save copies the setting captured when this handler was built.
            0 -> activity.saveNotificationSetting(
                setting.copy(messageEnabled = enabled),
            )

            1 -> activity.saveNotificationSetting(
                setting.copy(messageSound = enabled),
            )

            else -> activity.saveNotificationSetting(
                setting.copy(vibrationEnabled = enabled),
            )
        }
    }
}

package app.settings

import com.obdavio.qinghuan.network.RemoteNotificationSetting
import com.obdavio.qinghuan.settings.SafetySettingsActivity

/**
 * Branch 0 sets message preview. Branch 1 sets new message, comment and like together. Any other
 * value sets group related.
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
                setting.copy(messagePreview = enabled),
            )

            1 -> activity.saveNotificationSetting(
                setting.copy(
                    newMessage = enabled,
                    comment = enabled,
                    like = enabled,
                ),
            )

            else -> activity.saveNotificationSetting(
                setting.copy(groupRelated = enabled),
            )
        }
    }
}

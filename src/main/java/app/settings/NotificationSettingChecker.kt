package app.settings

import com.obdavio.qinghuan.network.RemoteNotificationSetting

/** Checks on notification settings before they are stored or compared. */
object NotificationSettingChecker {
    private val requestIdPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    /** requireSynced asks for a time the server confirmed it at; otherwise the time must not be negative. */
    @JvmStatic
    fun isValidSetting(setting: RemoteNotificationSetting, requireSynced: Boolean): Boolean =
        if (requireSynced) setting.updatedAtSeconds > 0L else setting.updatedAtSeconds >= 0L

    /** A stored request: a request id and a setting not yet confirmed (time 0). */
    @JvmStatic
    internal fun isValid(pending: PendingNotificationSetting): Boolean =
        requestIdPattern.matches(pending.requestId) &&
            isValidSetting(pending.setting, requireSynced = false) &&
            pending.setting.updatedAtSeconds == 0L

    /** The same six switches, whatever the times. */
    @JvmStatic
    fun sameSelection(first: RemoteNotificationSetting, second: RemoteNotificationSetting): Boolean =
        first.copy(updatedAtSeconds = 0L) == second.copy(updatedAtSeconds = 0L)

    @JvmStatic
    fun sameSetting(first: RemoteNotificationSetting, second: RemoteNotificationSetting): Boolean =
        sameSelection(first, second)
}

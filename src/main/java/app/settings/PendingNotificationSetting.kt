/*
 * Pairs a request ID with the remote notification setting it carries.
 */
package app.settings

import com.obdavio.qinghuan.network.RemoteNotificationSetting

internal data class PendingNotificationSetting(
    val requestId: String,
    val setting: RemoteNotificationSetting
)

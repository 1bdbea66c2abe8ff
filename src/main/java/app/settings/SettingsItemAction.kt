/*
 * Maps an integer action code to one behaviour of the settings screen. Codes 0 and 6 build an API
 * client or repository for lazy properties. The other codes are click handlers that start a
 * screen, pass a title and subtitle to handleItemClick, or open a route by its title.
 */
package app.settings

import android.content.Intent
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.settings.SafetySettingsActivity
import com.obdavio.qinghuan.settings.SettingsActivity
import com.obdavio.qinghuan.settings.StorageManagementActivity

/** Lazy initializers and click handlers of the settings screen, selected by [action]. */
class SettingsItemAction(
    private val activity: SettingsActivity,
    private val action: Int,
) : Function0<Any> {
    override operator fun invoke(): Any = when (action) {
        // Only codes 0 and 6 return a new object; every other code returns Unit.
        0 -> QinghuanApiClient(activity)
        1 -> {
            activity.startActivity(Intent(activity, StorageManagementActivity::class.java))
            Unit
        }
        2 -> {
            activity.handleItemClick(SettingItem("在线客服", "联系清欢在线支持"))
            Unit
        }
        3 -> {
            activity.handleItemClick(SettingItem("举报与反馈", "提交举报或意见反馈"))
            Unit
        }
        4 -> {
            // An empty subtitle is passed for the agreement and policy items.
            activity.handleItemClick(SettingItem("服务协议", ""))
            Unit
        }
        5 -> {
            activity.handleItemClick(SettingItem("隐私政策", ""))
            Unit
        }
        6 -> SettingsRepository(activity)
        7 -> {
            // This uses the same "mode" extra key as the blacklist launch in
            // AccountSecurityItemAction, but a different value.
            activity.startActivity(
                Intent(activity, SafetySettingsActivity::class.java).putExtra("mode", "NOTIFICATIONS"),
            )
            Unit
        }
        8 -> {
            activity.handleItemClick(SettingItem("关于我们", "清欢 1.0.0"))
            Unit
        }
        9 -> {
            activity.startActivity(
                Intent(activity, SafetySettingsActivity::class.java).putExtra("mode", "PRIVACY"),
            )
            Unit
        }
        10 -> {
            activity.openRoute("账号与安全")
            Unit
        }
        11 -> {
            activity.openRoute("黑名单")
            Unit
        }
        else -> {
            // Every code not matched above, including negative ones, opens this route.
            activity.openRoute("青少年模式")
            Unit
        }
    }
}

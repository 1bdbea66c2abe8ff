/*
 * Each call builds or does something for activity depending on action. Actions 0 and 2 to 5
 * construct a new service or store. Action 1 shows the password help dialog and returns Unit.
 * Action 6 resolves the page mode. Any other action yields a Boolean that is true only in the
 * TEENAGER section when the "entry_gate" extra is set.
 */
package app.settings

import com.obdavio.qinghuan.settings.SafetySettingsActivity
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import app.auth.AuthSessionStore

// 按 action 为安全设置页提供各个依赖、帮助弹窗和页面模式
class SafetySettingsLambda(val activity: SafetySettingsActivity, val action: Int) : kotlin.jvm.functions.Function0<Any?> {
    override fun invoke(): Any? = when(action) {
        0 -> DiscoveryService(activity)
        1 -> {
            StyledDialog(
                activity,
                DialogSpec(
                    "守护密码帮助",
                    "重置需要后续接入清欢独立监护人身份核验。当前版本不会展示、找回、重置或绕过密码。",
                    null,
                    null,
                    -1,
                    null,
                    "我知道了",
                    null,
                    null,
                    null,
                    true,
                    true,
                    null,
                ),
            ).show()
            Unit
        }
        2 -> BlacklistController(activity)
        3 -> PrivacySettingsRepository(activity)
        4 -> AccountSessionManager(activity)
        5 -> AuthSessionStore(activity)
        6 -> runCatching {
            // valueOf throws for a name that matches no SafetyMode constant; runCatching turns
            // that, or a missing extra, into the NOTIFICATIONS default.
            SafetyMode.valueOf(activity.getIntent().getStringExtra("mode") ?: "")
        }.getOrDefault(SafetyMode.NOTIFICATIONS)
        else -> activity.section == SafetyMode.TEENAGER && activity.getIntent().getBooleanExtra("entry_gate",false)
    }
}

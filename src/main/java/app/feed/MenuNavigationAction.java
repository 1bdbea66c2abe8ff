/*
 * Deferred action for a profile menu row that chooses a screen from the row's title text and opens
 * it from the profile screen's MainActivity, always returning Unit. Kind 0 handles the titles
 * leading to social preferences in three modes, RelationshipActivity and VerificationActivity. Any
 * other kind handles the titles leading to CustomerServiceActivity, account security, the safety
 * center and SettingsActivity. Titles must match the case strings exactly.
 */
package app.feed;

import app.callbacks.ReportReason;
import app.settings.AccountSecurityMode;
import app.settings.AlertUtils;
import app.settings.GreetingMode;
import com.obdavio.qinghuan.main.MainActivity;
import com.obdavio.qinghuan.profile.VerificationActivity;
import com.obdavio.qinghuan.settings.SettingsActivity;
import com.obdavio.qinghuan.social.RelationshipActivity;
import com.obdavio.qinghuan.support.CustomerServiceActivity;
import prefs.StringFormatter;
import reports.ReportLauncher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MenuNavigationAction implements Function0 {
    public final int kind;
    public final ProfileScreen screen;
    public final ProfileRow row;

    public MenuNavigationAction(ProfileRow profileRow, ProfileScreen profileScreen, int kind) {
        this.kind = kind;
        this.row = profileRow;
        this.screen = profileScreen;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.screen.activity;
                String str = this.row.title;
                // A Java switch on a null String throws NullPointerException; a non-null title
                // matching no case makes the action do nothing.
                switch (str) {
                    case "在线状态":
                        // Three titles in this group open social preferences and differ only in
                        // the GreetingMode passed: ONLINE, GREETING or CHARGES.
                        AlertUtils.openSocialPreferences(mainActivity, GreetingMode.ONLINE);
                        break;
                    case "招呼语设置":
                        AlertUtils.openSocialPreferences(mainActivity, GreetingMode.GREETING);
                        break;
                    case "守护关系":
                        StringFormatter.startActivity(mainActivity, "context", mainActivity, RelationshipActivity.class);
                        break;
                    case "聊天收费":
                        AlertUtils.openSocialPreferences(mainActivity, GreetingMode.CHARGES);
                        break;
                    case "身份认证":
                        StringFormatter.startActivity(mainActivity, "context", mainActivity, VerificationActivity.class);
                        break;
                    default:
                        break;
                }
                // Unit.INSTANCE is returned whether or not a title matched.
                return Unit.INSTANCE;
            default:
                MainActivity mainActivity2 = this.screen.activity;
                String str2 = this.row.title;
                switch (str2) {
                    case "在线客服":
                        StringFormatter.startActivity(mainActivity2, "context", mainActivity2, CustomerServiceActivity.class);
                        break;
                    case "账号与安全":
                        // Account security opens in AccountSecurityMode.OVERVIEW.
                        AlertUtils.openAccountSecurity(mainActivity2, AccountSecurityMode.OVERVIEW);
                        break;
                    case "举报与反馈":
                        // The safety center opens with ReportReason.FEEDBACK and two empty string
                        // arguments.
                        ReportLauncher.openSafetyCenter(mainActivity2, ReportReason.FEEDBACK, "", "");
                        break;
                    case "设置中心":
                        StringFormatter.startActivity(mainActivity2, "context", mainActivity2, SettingsActivity.class);
                        break;
                    default:
                        break;
                }
                return Unit.INSTANCE;
        }
    }
}

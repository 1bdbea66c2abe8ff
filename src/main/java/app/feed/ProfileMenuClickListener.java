/*
 * Handles taps on the profile screen's menu entries, choosing the destination by kind from the
 * ProfileScreen's MainActivity. Most kinds open a fixed activity class through
 * StringFormatter.startActivity. Kinds 8 to 10 open the user list in a given ListMode, and kind 1
 * opens social preferences. Kind 0 picks its destination from the gender of the signed-in user.
 */
package app.feed;

import android.view.View;

import app.settings.AlertUtils;
import app.settings.GreetingMode;
import app.social.ListMode;
import com.obdavio.qinghuan.assets.CheckinActivity;
import com.obdavio.qinghuan.assets.MembershipActivity;
import com.obdavio.qinghuan.assets.WalletActivity;
import com.obdavio.qinghuan.invite.InvitationActivity;
import com.obdavio.qinghuan.main.MainActivity;
import com.obdavio.qinghuan.network.AuthSession;
import com.obdavio.qinghuan.network.AuthUser;
import com.obdavio.qinghuan.profile.AlbumActivity;
import com.obdavio.qinghuan.profile.MyProfileActivity;
import com.obdavio.qinghuan.profile.ProfileEditActivity;
import com.obdavio.qinghuan.profile.VerificationActivity;
import com.obdavio.qinghuan.settings.BeautySettingsActivity;
import events.EventLogger;
import prefs.StringFormatter;

public final class ProfileMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final ProfileScreen screen;

    public ProfileMenuClickListener(ProfileScreen profileScreen, int kind) {
        this.kind = kind;
        this.screen = profileScreen;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // The session is read on every click. A null session or null user passes a null
                // gender to isFemaleGender.
                AuthSession sessionForEffectiveUserId = this.screen.sessionStore.loadSession();
                MainActivity mainActivity = this.screen.activity;
                AuthUser user = sessionForEffectiveUserId != null ? sessionForEffectiveUserId.getUser() : null;
                // CheckinActivity opens when isFemaleGender returns true, and VerificationActivity
                // opens otherwise.
                StringFormatter.startActivity(mainActivity, "context", mainActivity, ProfileScreen.isFemaleGender(user != null ? user.getGender() : null) ? CheckinActivity.class : VerificationActivity.class);
                return;
            case 1:
                // Opens social preferences in GreetingMode.GREETING, the same call as one of
                // MenuNavigationAction's title branches.
                AlertUtils.openSocialPreferences(this.screen.activity, GreetingMode.GREETING);
                return;
            case 2:
                MainActivity context = this.screen.activity;
                StringFormatter.startActivity(context, "context", context, InvitationActivity.class);
                return;
            case 3:
                StringFormatter.startActivity(this.screen.activity, "context", this.screen.activity, BeautySettingsActivity.class);
                return;
            case 4:
                // Kinds 4 and 5 both open MyProfileActivity.
                StringFormatter.startActivity(this.screen.activity, "context", this.screen.activity, MyProfileActivity.class);
                return;
            case 5:
                StringFormatter.startActivity(this.screen.activity, "context", this.screen.activity, MyProfileActivity.class);
                return;
            case 6:
                StringFormatter.startActivity(this.screen.activity, "context", this.screen.activity, ProfileEditActivity.class);
                return;
            case 7:
                StringFormatter.startActivity(this.screen.activity, "context", this.screen.activity, AlbumActivity.class);
                return;
            case 8:
                // Kinds 8 to 10 open the same user list with FOLLOWING, FANS or VISITORS
                // respectively.
                EventLogger.openUserList(this.screen.activity, ListMode.FOLLOWING);
                return;
            case 9:
                EventLogger.openUserList(this.screen.activity, ListMode.FANS);
                return;
            case 10:
                EventLogger.openUserList(this.screen.activity, ListMode.VISITORS);
                return;
            case 11:
                MainActivity context2 = this.screen.activity;
                StringFormatter.startActivity(context2, "context", context2, WalletActivity.class);
                return;
            default:
                // Kind 12 and any value outside 0 to 11, negatives included, open
                // MembershipActivity.
                MainActivity context3 = this.screen.activity;
                StringFormatter.startActivity(context3, "context", context3, MembershipActivity.class);
                return;
        }
    }
}

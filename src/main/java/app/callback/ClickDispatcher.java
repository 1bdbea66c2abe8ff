/*
 * Click listener whose every click runs the Function0 given at construction. The action code only
 * decides which screen class's static field is read in the matching case. All 22 numbered cases
 * and the default invoke the callback exactly once and then return, so listeners with different
 * codes but the same callback produce the same effect apart from that field read. The listener
 * keeps no mutable state, so one instance can be attached to several views.
 */
package app.callback;

import android.view.View;

import com.obdavio.qinghuan.assets.WalletActivity;
import com.obdavio.qinghuan.chat.ChatActivity;
import com.obdavio.qinghuan.chat.ChatImageCropActivity;
import com.obdavio.qinghuan.chat.ChatSettingsActivity;
import com.obdavio.qinghuan.invite.InvitationActivity;
import com.obdavio.qinghuan.main.DynamicImageViewerActivity;
import com.obdavio.qinghuan.people.NearbyActivity;
import com.obdavio.qinghuan.profile.AvatarCropActivity;
import com.obdavio.qinghuan.profile.VerificationActivity;
import com.obdavio.qinghuan.settings.AccountSecurityActivity;
import com.obdavio.qinghuan.settings.BeautySettingsActivity;
import com.obdavio.qinghuan.settings.SettingsActivity;
import com.obdavio.qinghuan.settings.SocialPreferencesActivity;
import com.obdavio.qinghuan.settings.StorageManagementActivity;
import com.obdavio.qinghuan.social.RelationshipActivity;

import java.text.DecimalFormat;
import java.util.List;

import kotlin.jvm.functions.Function0;

public final class ClickDispatcher implements View.OnClickListener {
    // Identifies the screen this listener belongs to; every case runs the callback
    public final int action;
    /**
     * onClick calls this with no arguments, on the thread that delivers the click, and discards
     * its return value; a null callback fails with a NullPointerException only when a view is
     * clicked.
     */
    public final Function0 callback;

    /**
     * Stores both values without checks; since both fields are final, the pairing of code and
     * callback is fixed for the listener's lifetime.
     */
    public ClickDispatcher(int i, Function0 function0) {
        this.action = i;
        this.callback = function0;
    }

    @Override
    public final void onClick(View view) {
        // Copies the fields into locals before switching; the view argument is never used, so the
        // listener behaves the same whichever view it is attached to.
        int i = this.action;
        Function0 function0 = this.callback;
        switch (i) {
            case 0: {
                int flag = InvitationActivity.DEFAULT_FLAG;
                function0.invoke();
                return;
            }
            case 1: {
                int flag = InvitationActivity.DEFAULT_FLAG;
                function0.invoke();
                return;
            }
            case 2: {
                int flag = DynamicImageViewerActivity.DEFAULT_INDEX;
                function0.invoke();
                return;
            }
            // Codes 3, 16, 17 and 18 read no static field and go straight to the callback.
            case 3:
                function0.invoke();
                return;
            case 4: {
                int flag = NearbyActivity.DEFAULT_FLAG;
                function0.invoke();
                return;
            }
            case 5: {
                int flag = AvatarCropActivity.ZERO_VALUE;
                function0.invoke();
                return;
            }
            case 6: {
                int flag = AvatarCropActivity.ZERO_VALUE;
                function0.invoke();
                return;
            }
            case 7: {
                int flag = VerificationActivity.DEFAULT_FLAG;
                function0.invoke();
                return;
            }
            case 8: {
                int flag = AccountSecurityActivity.INITIAL_FLAG;
                function0.invoke();
                return;
            }
            case 9: {
                int flag = AccountSecurityActivity.INITIAL_FLAG;
                function0.invoke();
                return;
            }
            case 10: {
                int flag = BeautySettingsActivity.defaultMode;
                function0.invoke();
                return;
            }
            case 11: {
                int flag = SettingsActivity.defaultFlag;
                function0.invoke();
                return;
            }
            case 12: {
                int flag = SocialPreferencesActivity.INITIAL_VALUE;
                function0.invoke();
                return;
            }
            case 13: {
                int flag = SocialPreferencesActivity.INITIAL_VALUE;
                function0.invoke();
                return;
            }
            case 14: {
                int flag = StorageManagementActivity.defaultCode;
                function0.invoke();
                return;
            }
            case 15: {
                // Code 15 differs only in reading a DecimalFormat field instead of an int; the
                // callback runs the same way.
                DecimalFormat decimalFormat = RelationshipActivity.intimacyFormat;
                function0.invoke();
                return;
            }
            case 16:
                function0.invoke();
                return;
            case 17:
                function0.invoke();
                return;
            case 18:
                function0.invoke();
                return;
            case 19: {
                int flag = WalletActivity.INITIAL_STATE;
                function0.invoke();
                return;
            }
            case 20: {
                List list = ChatActivity.emojiList;
                function0.invoke();
                return;
            }
            case 21: {
                int flag = ChatImageCropActivity.DEFAULT_FLAG;
                function0.invoke();
                return;
            }
            // Any code outside 0 to 21, including negative values, lands here and still invokes
            // the callback, so an unexpected code never leaves a click without effect.
            default: {
                int flag = ChatSettingsActivity.DEFAULT_CODE;
                function0.invoke();
                return;
            }
        }
    }
}

package app.settings;

import android.view.View;

import com.obdavio.qinghuan.settings.SafetySettingsActivity;

/** 安全中心主菜单点击。 */
public class SafetyClickListener implements View.OnClickListener {

    public final int index;
    public final SafetySettingsActivity activity;

    public SafetyClickListener(SafetySettingsActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Index 0 is the header's back view (closing may be refused under teenager protection).
        // Any other index resyncs the notification settings.
        switch (index) {
            case 0:
                activity.tryFinish();
                break;
            default:
                activity.loadNotifications();
                break;
        }
    }
}

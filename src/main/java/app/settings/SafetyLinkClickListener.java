/*
 * Runs one safety-center loader on click, gated by whether the stored targetView is clickable: tag
 * 0 loads privacy and any other tag loads teenager mode.
 */
package app.settings;

import android.view.View;
import android.widget.TextView;

import com.obdavio.qinghuan.settings.SafetySettingsActivity;

/** 安全中心站内链接。 */
public class SafetyLinkClickListener implements View.OnClickListener {

    public final int index;
    public final TextView targetView;
    public final SafetySettingsActivity activity;

    public SafetyLinkClickListener(TextView view, SafetySettingsActivity receiver, int i) {
        index = i;
        targetView = view;
        activity = receiver;
    }

    @Override
    public void onClick(View view) {
        switch (index) {
            case 0:
                // The check reads targetView, not the clicked view, so making targetView
                // non-clickable turns the action off even if another view carries this listener.
                if (targetView.isClickable()) {
                    activity.loadPrivacy();
                }
                break;
            default:
                if (targetView.isClickable()) {
                    activity.loadTeenagerMode();
                }
                break;
        }
    }
}

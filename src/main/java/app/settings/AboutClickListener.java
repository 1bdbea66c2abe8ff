/*
 * Handles clicks on the about screen by index: 0 finishes the activity, 1 opens the legal page
 * titled as the service agreement, and any other index opens the page titled as the privacy
 * policy.
 */
package app.settings;

import android.view.View;

import app.auth.LegalLinks;
import com.obdavio.qinghuan.settings.AboutActivity;

/** 点击监听：关闭、服务协议、隐私政策。 */
public final class AboutClickListener implements View.OnClickListener {
    public final int index;
    public final AboutActivity activity;

    public AboutClickListener(AboutActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (index) {
            case 0:
                activity.finish();
                break;
            case 1:
                LegalLinks.openLegalByTitle(activity, "服务协议", null);
                break;
            default:
                LegalLinks.openLegalByTitle(activity, "隐私政策", null);
                break;
        }
    }
}

/*
 * Routes clicks on MembershipActivity's views by mode: 0 reloads, 1 starts a purchase, and any
 * other value finishes the activity. The clicked view is never read.
 */
package app.callback3;

import android.view.View;

import com.obdavio.qinghuan.assets.MembershipActivity;

public final class MembershipClickListener implements View.OnClickListener {
    public final int mode;
    public final MembershipActivity activity;

    public MembershipClickListener(MembershipActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.reload();
                break;
            case 1:
                activity.startPurchase();
                break;
            default:
                activity.finish();
                break;
        }
    }
}

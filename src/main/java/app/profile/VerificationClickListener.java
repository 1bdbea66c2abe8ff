/*
 * A click listener for the verification screen that either finishes the activity (mode 0) or calls
 * refreshStatus on it (any other mode). Both branches read the same static first.
 */
package app.profile;

import android.view.View;

import com.obdavio.qinghuan.profile.VerificationActivity;

public final class VerificationClickListener implements View.OnClickListener {

    public final int mode;
    public final VerificationActivity activity;

    public VerificationClickListener(VerificationActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        VerificationActivity activity = this.activity;
        switch (mode) {
            case 0: {
                int flag = VerificationActivity.DEFAULT_FLAG;
                activity.finish();
                return;
            }
            default: {
                int flag = VerificationActivity.DEFAULT_FLAG;
                activity.refreshStatus();
                return;
            }
        }
    }
}

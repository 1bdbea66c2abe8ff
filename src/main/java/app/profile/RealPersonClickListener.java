/*
 * Handles two buttons on the real-person verification screen: mode 0 closes the activity, and any
 * other mode opens the media picker for one item. The result of that pick goes to
 * RealPersonPhotoHandler.
 */
package app.profile;

import android.view.View;

import app.glide.PickedMediaUtils;

import com.obdavio.qinghuan.profile.RealPersonVerificationActivity;

public final class RealPersonClickListener implements View.OnClickListener {

    public final int mode;
    public final RealPersonVerificationActivity activity;

    public RealPersonClickListener(RealPersonVerificationActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        RealPersonVerificationActivity activity = this.activity;
        switch (mode) {
            case 0:
                int state = RealPersonVerificationActivity.DEFAULT_STATE;
                activity.finish();
                break;
            default:
                // Taps are ignored while the activity's uploading flag is set. Otherwise the
                // picker is limited to a single item.
                if (!activity.uploading) {
                    PickedMediaUtils.launchPickerWithPermission(
                            activity, 1, new RealPersonPhotoHandler(activity, 0));
                }
        }

    }
}

/*
 * Handles two activity results for RechargeWarningActivity, chosen by mode. Mode 0 takes the
 * camera capture result and hands the stored photo to the activity. Any other mode takes the
 * camera permission result and either opens the camera or shows a short toast. Both read the side
 * stored on the activity and accept only "front" or "back".
 */
package app.callback3;

import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.obdavio.qinghuan.assets.RechargeWarningActivity;

import kotlin.collections.SetsKt;

public final class RechargeWarningPermissionCallback implements ActivityResultCallback {
    public final int mode;
    public final RechargeWarningActivity activity;

    public RechargeWarningPermissionCallback(RechargeWarningActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        Boolean success = (Boolean) result;
        switch (mode) {
            case 0:
                {
                    Uri photoUri = activity.getCameraUri();
                    if (success && photoUri != null
                            && SetsKt.setOf(new String[]{"front", "back"}).contains(activity.getCameraSide())) {
                        activity.onPhotoSelected(activity.getCameraSide(), photoUri);
                    }
                    // The stored uri and side are cleared whatever the outcome, so a later capture
                    // never reuses them.
                    activity.setCameraUri(null);
                    activity.setCameraSide("");
                    return;
                }
            default:
                if (success && SetsKt.setOf(new String[]{"front", "back"}).contains(activity.getCameraSide())) {
                    activity.launchCamera(activity.getCameraSide());
                } else if (!success) {
                    Toast.makeText(activity,
                            "\u9700\u8981\u76f8\u673a\u6743\u9650\u624d\u80fd\u62cd\u6444\u8eab\u4efd\u8bc1", 0)
                            .show();
                }
                return;
        }
    }
}

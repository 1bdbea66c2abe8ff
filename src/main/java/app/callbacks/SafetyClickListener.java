/*
 * Click handler shared by several safety-center controls, choosing its action by mode. Mode 0
 * reloads records passing true and mode 1 passing false. Modes 2 and 3 open the evidence image
 * picker. Mode 4 leaves the screen, and any other mode opens the status view. Both the leaving and
 * status paths check the activity's submitting flag first, so a running submission is not
 * interrupted.
 */
package app.callbacks;

import android.view.View;
import android.widget.Toast;

import app.glide.PickedMediaUtils;

import com.obdavio.qinghuan.safety.SafetyCenterActivity;

import device.id.DeviceIdProvider;

public final class SafetyClickListener implements View.OnClickListener {
    public final int mode;
    public final SafetyCenterActivity activity;

    public SafetyClickListener(SafetyCenterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.activity.loadRecords(true, null);
                return;
            case 1:
                this.activity.loadRecords(false, null);
                return;
            case 2:
                // The picker is limited to the remaining evidence slots. For example, with a
                // maximum of 9 and 3 images already chosen, up to 6 can be picked.
                PickedMediaUtils.launchPickerWithPermission(this.activity, this.activity.getMaxEvidence() - this.activity.evidenceUris.size(), (kotlin.jvm.functions.Function1) new ImagePickHandler(this.activity, 0));
                return;
            case 3:
                PickedMediaUtils.launchPickerWithPermission(this.activity, this.activity.getMaxEvidence() - this.activity.evidenceUris.size(), (kotlin.jvm.functions.Function1) new ImagePickHandler(this.activity, 0));
                return;
            case 4:
                if (this.activity.submitting) {
                    // Duration 0 is Toast.LENGTH_SHORT. The activity stays open while a submission
                    // runs.
                    Toast.makeText(this.activity, "正在提交，请稍候", 0).show();
                    return;
                } else {
                    this.activity.finish();
                    return;
                }
            default:
                // Unlike mode 4, a busy state here is ignored silently, without a toast.
                if (this.activity.submitting) {
                    return;
                }
                // Starts the safety center in STATUS mode with two empty strings. This activity
                // stays open, whereas the exit dialog's matching path also finishes it.
                DeviceIdProvider.startSafetyCenter(this.activity, ReportReason.STATUS, "", "");
                return;
        }
    }
}

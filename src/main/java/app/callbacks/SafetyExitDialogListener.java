/*
 * Dialog button handler for leaving the safety center. Mode 0 just finishes the activity. Any
 * other mode first starts the safety center in STATUS mode and then finishes the current one.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.obdavio.qinghuan.safety.SafetyCenterActivity;

import device.id.DeviceIdProvider;

public final class SafetyExitDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SafetyCenterActivity activity;

    public SafetyExitDialogListener(SafetyCenterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                this.activity.finish();
                return;
            default:
                // The new screen is started before finish, while this activity is still a live
                // context to launch it from.
                DeviceIdProvider.startSafetyCenter(this.activity, ReportReason.STATUS, "", "");
                this.activity.finish();
                return;
        }
    }
}

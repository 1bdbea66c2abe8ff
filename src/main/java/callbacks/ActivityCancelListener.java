/*
 * Handles a dialog cancel for one of four activities, chosen by mode. Modes 0 and 1 and the
 * default simply finish their activity. Mode 2 stops a recording, passing false, and leaves the
 * activity open. The activity is cast to the type its mode expects, so pairing a mode with the
 * wrong activity throws ClassCastException when the dialog is cancelled.
 */
package callbacks;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.obdavio.qinghuan.call.CallActivity;
import com.obdavio.qinghuan.gift.GiftStoreActivity;
import com.obdavio.qinghuan.match.SpeedMatchActivity;
import com.obdavio.qinghuan.settings.SocialPreferencesActivity;

public final class ActivityCancelListener implements DialogInterface.OnCancelListener {
    public final AppCompatActivity activity;
    /**
     * 0 expects the gift store, 1 speed match, 2 social preferences, and any other value the call
     * screen.
     */
    public final int mode;

    public ActivityCancelListener(AppCompatActivity appCompatActivity, int i) {
        this.mode = i;
        this.activity = appCompatActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        int i = this.mode;
        AppCompatActivity appCompatActivity = this.activity;
        switch (i) {
            case 0:
                GiftStoreActivity giftStoreActivity = (GiftStoreActivity) appCompatActivity;
                int i2 = GiftStoreActivity.DEFAULT_INDEX;
                giftStoreActivity.finish();
                return;
            case 1:
                SpeedMatchActivity speedMatchActivity = (SpeedMatchActivity) appCompatActivity;
                int i3 = SpeedMatchActivity.ZERO_VALUE;
                speedMatchActivity.finish();
                return;
            case 2:
                SocialPreferencesActivity socialPreferencesActivity = (SocialPreferencesActivity) appCompatActivity;
                int i4 = SocialPreferencesActivity.INITIAL_VALUE;
                // Unlike the other modes, cancelling here keeps the activity alive and only ends
                // the recording.
                socialPreferencesActivity.stopRecording(false);
                return;
            default:
                CallActivity callActivity = (CallActivity) appCompatActivity;
                long[] jArr = CallActivity.RETRY_DELAYS_MS;
                callActivity.finish();
                return;
        }
    }
}

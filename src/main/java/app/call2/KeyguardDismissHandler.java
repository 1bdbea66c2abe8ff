/*
 * Receives the outcome of a request to dismiss the lock screen so that an incoming call can be
 * answered. Every outcome clears the pending-dismiss flag. Error and cancel also drop the
 * answer-after-permission intent, and error additionally shows a short toast. On success, the call
 * is answered only if that intent is still set, the call is still incoming and the activity is at
 * least resumed.
 */
package app.call2;

import android.app.KeyguardManager.KeyguardDismissCallback;
import android.widget.Toast;

import com.obdavio.qinghuan.call.CallActivity;

public final class KeyguardDismissHandler extends KeyguardDismissCallback {
    public final CallActivity activity;

    public KeyguardDismissHandler(CallActivity callActivity) {
        this.activity = callActivity;
    }

    public final void onDismissError() {
        this.activity.keyguardDismissRequested = false;
        this.activity.answerAfterPermission = false;
        Toast.makeText(this.activity, "请先解锁设备后再接听", Toast.LENGTH_SHORT).show();
    }

    public final void onDismissSucceeded() {
        this.activity.keyguardDismissRequested = false;
        CallActivity callActivity = this.activity;
        // Answering is skipped, not deferred, when the call has moved past incoming or the screen
        // is no longer resumed. In that case answerAfterPermission is left set.
        if (callActivity.answerAfterPermission && callActivity.callState == CallState.INCOMING) {
            androidx.lifecycle.Lifecycle.State state = callActivity.getLifecycle().getCurrentState();
            androidx.lifecycle.Lifecycle.State resumed = androidx.lifecycle.Lifecycle.State.RESUMED;
            if (state.isAtLeast(resumed)) {
                this.activity.answerCall();
            }
        }
    }

    @Override
    public final void onDismissCancelled() {
        this.activity.keyguardDismissRequested = false;
        this.activity.answerAfterPermission = false;
    }
}

/*
 * Posted to the call screen's main handler, it does one of two timer jobs, chosen by kind. Kind 0
 * animates the outgoing dialing status with a cycling run of dots and reposts itself every 420 ms
 * while the call is still ringing out. Any other kind counts one second of active call time. Each
 * run first clears the activity's pending flag, so that flag is true only while a repost is
 * actually queued.
 */
package app.call2;

import app.ui.binding.CallActivityBinding;

import com.obdavio.qinghuan.call.CallActivity;

import kotlin.text.StringsKt;

public final class CallDialingRunnable implements Runnable {
    public final int kind;
    public final CallActivity activity;

    public CallDialingRunnable(CallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void run() {
        switch (kind) {
            case 0: {
                CallActivity callActivity = activity;
                callActivity.dialingAnimating = false;
                if (callActivity.isOutgoingRinging()) {
                    CallActivityBinding binding = activity.binding;
                    if (binding != null) {
                        CallActivity callActivity2 = activity;
                        // Cycles the dot count through 1, 2, 3, 1: from 3, 3 % 3 + 1 gives 1, and
                        // from 0 it starts at 1.
                        int nextDots = callActivity2.dialingDots % 3 + 1;
                        callActivity2.dialingDots = nextDots;
                        binding.statusText.setText("通话正在拨出中" + StringsKt.repeat(".", nextDots));
                        activity.dialingAnimating = true;
                        activity.mainHandler.postDelayed(this, 420L);
                    }
                }
                break;
            }
            default: {
                CallActivity activity = this.activity;
                activity.connectionCheckPosted = false;
                // Time advances only while the call is connected over a stable network, and this
                // branch does not repost itself.
                if (activity.callState == CallState.CONNECTED && activity.connectionState == NetworkState.STABLE) {
                    CallActivity callActivity = activity;
                    callActivity.activeSeconds = callActivity.activeSeconds + 1;
                    activity.updateActiveTime();
                }

                break;
            }
        }
    }
}

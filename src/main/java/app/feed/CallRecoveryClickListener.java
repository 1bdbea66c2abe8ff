/*
 * Dialog click handler that retries the call-recovery room status check for one stored user id and
 * descriptor on MainActivity. It uses the same guard as the recovery branch of
 * ActivityClickListener.
 */
package app.feed;

import android.content.DialogInterface;

import com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor;
import com.obdavio.qinghuan.main.MainActivity;

public final class CallRecoveryClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final long userId;
    public final RealtimeCallRecoveryDescriptor descriptor;

    public CallRecoveryClickListener(long j, RealtimeCallRecoveryDescriptor realtimeCallRecoveryDescriptor, MainActivity mainActivity) {
        this.activity = mainActivity;
        this.userId = j;
        this.descriptor = realtimeCallRecoveryDescriptor;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        long j = this.userId;
        RealtimeCallRecoveryDescriptor realtimeCallRecoveryDescriptor = this.descriptor;
        int zero = MainActivity.ZERO;
        // The fetch is skipped when a room lookup is already running or the descriptor's room is
        // no longer current for this user, which avoids overlapping or stale status requests.
        if (!mainActivity.roomLookupInFlight && mainActivity.isCurrentRecovery(j, realtimeCallRecoveryDescriptor.getRoomId())) {
            mainActivity.fetchRoomStatus(j, realtimeCallRecoveryDescriptor.getRoomId(), new RealtimeRecoveryCallback(j, realtimeCallRecoveryDescriptor, mainActivity));
        }
    }
}

/*
 * Delayed sync attempt that runs only while it is still the lifecycle's scheduled query, so
 * replacing or clearing that slot cancels it. It clears the slot first. Then, if canRunSync
 * allows, it copies a non-null code into retryAttempt and starts the pending call; a null code
 * leaves the retry count unchanged.
 */
package app.call2;

import android.content.Context;

import app.bits.LongBitSet;

public final class ResumeRunnable implements Runnable {
    public final Context context;
    public final LongBitSet client;
    public final long token;
    public final Integer code;

    public ResumeRunnable(Context context, LongBitSet client, long token, Integer code) {
        this.context = context;
        this.client = client;
        this.token = token;
        this.code = code;
    }

    @Override
    public final void run() {
        if (RealtimeSyncLifecycle.scheduledQuery == this) {
            RealtimeSyncLifecycle.scheduledQuery = null;
            Context context = this.context;
            RealtimeSyncLifecycle obj = RealtimeSyncLifecycle.INSTANCE;
            if (RealtimeSyncLifecycle.canRunSync(context, this.client, this.token)) {
                Number n = this.code;
                if (n != null) {
                    RealtimeSyncLifecycle.retryAttempt = n.intValue();
                }

                RealtimeSyncLifecycle.startPendingCall(context, this.client, this.token);
            }
        }
    }
}

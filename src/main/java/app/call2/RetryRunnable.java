/*
 * Runnable retry step for the call controller, where the constructor's payload type sets kind. A
 * RealtimeCall (kind 0) retries media preparation, and a String call id (kind 1) resumes after the
 * network returns. Unlike RetryAction, it passes attempt + 1, so a runnable built with attempt 2
 * retries as attempt 3. The two constructors take attempt and delay in opposite order.
 */
package app.call2;

import com.obdavio.qinghuan.network.RealtimeCall;

public final class RetryRunnable implements Runnable {
    public final int kind;
    public final Object payload;
    public final RealtimeCallController owner;
    public final int attempt;
    public final long delay;

    public RetryRunnable(RealtimeCallController owner, RealtimeCall payload, int attempt, long delay) {
        this.kind = 0;
        this.owner = owner;
        this.payload = payload;
        this.attempt = attempt;
        this.delay = delay;
    }

    public RetryRunnable(RealtimeCallController owner, String payload, long delay, int attempt) {
        this.kind = 1;
        this.owner = owner;
        this.payload = payload;
        this.delay = delay;
        this.attempt = attempt;
    }

    public final void run() {
        switch (kind) {
            case 0: {
                RealtimeCall call = (RealtimeCall) payload;
                int nextAttempt = attempt + 1;
                owner.prepareMedia(call, nextAttempt, delay);
                break;
            }
            default: {
                String callId = (String) payload;
                RealtimeCallController controller = owner;
                int nextAttempt = attempt + 1;
                controller.onNetworkRestored(nextAttempt, callId, delay);
                break;
            }
        }
    }
}

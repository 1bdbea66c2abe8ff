/*
 * Zero-argument retry step for the call controller, where the constructor chooses the branch by
 * payload type. A RealtimeCall payload (kind 1) retries media preparation, and a String call id
 * (kind 0) resumes after the network returns. The attempt number is passed through unchanged. Each
 * branch's cast holds because only the matching constructor sets that kind.
 */
package app.call2;

import com.obdavio.qinghuan.network.RealtimeCall;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RetryAction implements Function0 {
    public final int kind;
    public final Object payload;
    public final RealtimeCallController owner;
    public final int attempt;
    public final long delay;

    public RetryAction(RealtimeCallController owner, RealtimeCall payload, int attempt, long delay) {
        this.kind = 1;
        this.owner = owner;
        this.payload = payload;
        this.attempt = attempt;
        this.delay = delay;
    }

    public final Object invoke() {
        switch (kind) {
            case 0: {
                String callId = (String) payload;
                long ms = delay;
                int nextAttempt = attempt;
                owner.onNetworkRestored(nextAttempt, callId, ms);
                return Unit.INSTANCE;
            }
            default: {
                RealtimeCall call = (RealtimeCall) payload;
                int nextAttempt = attempt;
                long ms = delay;
                owner.prepareMedia(call, nextAttempt, ms);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * The parameter order here is delay then attempt, the reverse of the RealtimeCall constructor.
     */
    public RetryAction(RealtimeCallController owner, String payload, long delay, int attempt) {
        this.kind = 0;
        this.owner = owner;
        this.payload = payload;
        this.delay = delay;
        this.attempt = attempt;
    }
}

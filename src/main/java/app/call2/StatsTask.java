/*
 * Deferred call to the controller's sendAction, holding the action, call, room id, mode, and start
 * and end times until invoked. The field named listener holds the CallAction that is passed
 * through. The constructor takes mode, start and end first, while sendAction receives them after
 * the room id.
 */
package app.call2;

import com.obdavio.qinghuan.network.RealtimeCall;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StatsTask implements Function0 {
    public final RealtimeCallController client;
    public final CallAction listener;
    public final RealtimeCall call;
    public final String roomId;
    public final int mode;
    public final long start;
    public final long end;

    public StatsTask(int mode, long start, long end, RealtimeCall call, String roomId, CallAction listener, RealtimeCallController client) {
        this.client = client;
        this.listener = listener;
        this.call = call;
        this.roomId = roomId;
        this.mode = mode;
        this.start = start;
        this.end = end;
    }

    @Override
    public final Object invoke() {
        long start = this.start;
        long end = this.end;
        this.client.sendAction(this.listener, this.call, this.roomId, this.mode, start, end);
        return Unit.INSTANCE;
    }
}

/*
 * Deferred call to the controller's createCall, holding the room id, token, mode, and start and
 * end times until invoked. The constructor takes mode, start and end first, while createCall
 * receives the room id and token first.
 */
package app.call2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReportTask implements Function0 {
    public final RealtimeCallController client;
    public final String roomId;
    public final String token;
    public final int mode;
    public final long start;
    public final long end;

    public ReportTask(int mode, long start, long end, String roomId, String token, RealtimeCallController client) {
        this.client = client;
        this.roomId = roomId;
        this.token = token;
        this.mode = mode;
        this.start = start;
        this.end = end;
    }

    @Override
    public final Object invoke() {
        long start = this.start;
        long end = this.end;
        this.client.createCall(this.roomId, this.token, this.mode, start, end);
        return Unit.INSTANCE;
    }
}

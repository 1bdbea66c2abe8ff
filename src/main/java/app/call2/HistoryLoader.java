/*
 * Zero-argument function for the call history screen. Kind 0 creates a new API client for the
 * activity. Any other kind loads the page after loadedCount with false as the second argument and
 * returns Unit.
 */
package app.call2;

import com.obdavio.qinghuan.call.CallHistoryActivity;
import com.obdavio.qinghuan.network.QinghuanApiClient;

import java.text.SimpleDateFormat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HistoryLoader implements Function0 {
    public final int kind;
    public final CallHistoryActivity activity;

    public HistoryLoader(CallHistoryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final Object invoke() {
        int kind = this.kind;
        CallHistoryActivity act = this.activity;
        switch (kind) {
            case 0: {
                SimpleDateFormat format = CallHistoryActivity.timeFormat;
                return new QinghuanApiClient(act);
            }

            default: {
                // No lower bound is applied here: loadedCount 0 requests page 1, and 4 requests
                // page 5.
                int loaded = act.loadedCount;
                act.loadCallHistory(loaded + 1, false);
                return Unit.INSTANCE;
            }
        }
    }
}

/*
 * Click handler for the call history screen: kind 0 closes it, and any other kind requests the
 * next page of history.
 */
package app.call2;

import android.view.View;

import com.obdavio.qinghuan.call.CallHistoryActivity;

import java.text.SimpleDateFormat;

import kotlin.ranges.RangesKt;

public final class HistoryClickListener implements View.OnClickListener {
    public final int kind;
    public final CallHistoryActivity activity;

    public HistoryClickListener(CallHistoryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void onClick(View view) {
        int kind = this.kind;
        CallHistoryActivity act = activity;
        switch (kind) {
            case 0: {
                SimpleDateFormat format = CallHistoryActivity.timeFormat;
                act.finish();
                return;
            }

            default: {
                int page;
                // With records already shown, it asks for the page after loadedCount, never below
                // 1: loadedCount 2 gives page 3, and -4 gives page 1. With no records shown, it
                // restarts at page 1 and passes true as the second argument; otherwise it passes
                // false.
                if (!this.activity.records.isEmpty()) {
                    page = RangesKt.coerceAtLeast(this.activity.loadedCount + 1, 1);
                } else {
                    page = 1;
                }

                act.loadCallHistory(
                   page,
                   this.activity.records.isEmpty()
                );
            }
        }
    }
}

/*
 * Runnable adapter that calls a stored zero-argument function when run. Both kinds invoke it, and
 * kind 0 first reads the foreground service's owner-id pattern from its companion.
 */
package app.call2;

import com.obdavio.qinghuan.call.CallForegroundService;

import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;

public final class InvokeRunnable implements Runnable {
    public final int kind;
    public final Function0 action;

    public InvokeRunnable(int kind, Function0 action) {
        this.kind = kind;
        this.action = action;
    }

    public final void run() {
        int kind = this.kind;
        Function0 action = this.action;
        switch (kind) {
            case 0:
                Regex pattern = CallForegroundService.Companion.getOWNER_ID_PATTERN();
                action.invoke();
                break;
            default:
                action.invoke();
        }
    }
}

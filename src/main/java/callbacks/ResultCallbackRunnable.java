/*
 * Runnable that hands a stored Result to a Function1 callback when run, letting a result be
 * delivered on whichever thread executes it. The stored value must be a boxed kotlin Result, or
 * the cast in run throws ClassCastException.
 */
package callbacks;

import kotlin.Result;
import kotlin.jvm.functions.Function1;

/**
 * Every mode passes value, already a boxed Result, to the callback without inspecting it.
 */
public final class ResultCallbackRunnable implements Runnable {
    public final int mode;

    public final Function1 callback;

    public final Object value;

    /**
     * Arguments arrive as mode, value, callback, an order different from the fields' order.
     */
    public ResultCallbackRunnable(int i, Object obj, Function1 function1) {
        this.mode = i;
        this.callback = function1;
        this.value = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                Result result = (Result) this.value;
                this.callback.invoke(result);
                return;
            case 1:
                Result result2 = (Result) this.value;
                this.callback.invoke(result2);
                return;
            default:
                Result result3 = (Result) this.value;
                this.callback.invoke(result3);
                return;
        }
    }
}

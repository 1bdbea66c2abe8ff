package callbacks;

import kotlin.Result;
import kotlin.jvm.functions.Function1;

/**
 * Every mode wraps value in a Result without inspecting it and passes that Result to the callback.
 */
public final class ResultCallbackRunnable implements Runnable {
    public final int mode;

    public final Function1 callback;

    public final Object value;

    public ResultCallbackRunnable(int i, Object obj, Function1 function1) {
        this.mode = i;
        this.callback = function1;
        this.value = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                Result result = Result.box_impl(this.value);
                this.callback.invoke(result);
                return;
            case 1:
                Result result2 = Result.box_impl(this.value);
                this.callback.invoke(result2);
                return;
            default:
                Result result3 = Result.box_impl(this.value);
                this.callback.invoke(result3);
                return;
        }
    }
}

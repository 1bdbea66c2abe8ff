/*
 * Runs each task by posting it to an Android Handler, either one the caller supplies or one bound
 * to the main looper, chosen by which constructor set the mode.
 */
package app.bundle;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

// Mode 0 posts to the given handler and rejects when it refuses; mode 1 posts to the main looper.
public final class MainThreadExecutor implements Executor {

    public final Handler handler;
    public final int mode;

    public MainThreadExecutor(Handler handler) {
        mode = 0;
        this.handler = handler;
    }

    public MainThreadExecutor() {
        mode = 1;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (mode) {
            case 0:
                 {
                    // Only mode 0 checks for a null task and for a refused post.
                    if (runnable == null) {
                       throw new NullPointerException();
                    }
                    if (!handler.post(runnable)) {
                       throw new RejectedExecutionException(handler + " is shutting down");
                    }
                }
                break;
            // This branch handles every mode other than 0, though the constructors only ever set
            // 1; it passes the task straight to post and ignores the boolean post returns.
            default:
                handler.post(runnable);
        }
    }
}

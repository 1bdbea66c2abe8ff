package app.mainthread;

import app.coroutine.e2;
import app.coroutine.q0_2;
import app.mainthread.d_2;

public final class HandlerRunnableDisposable implements q0_2 {
    public final d_2 host;
    public final e2 runnable;

    public HandlerRunnableDisposable(d_2 host, e2 runnable) {
        this.host = host;
        this.runnable = runnable;
    }

    @Override
    public final void f() {
        // This only removes pending posts of the runnable; a run already in progress is not
        // stopped.
        host.b.removeCallbacks(runnable);
    }
}

/*
 * Calling f cancels a runnable posted to the host's handler. removeCallbacks drops any pending
 * posts of it and has no effect once it has run.
 */
package app.mainthread;

import app.coroutine.q0_2;

public final class HandlerRunnableDisposable implements q0_2 {
    public final ViewModelInitializerSet host;
    public final Runnable runnable;

    public HandlerRunnableDisposable(ViewModelInitializerSet host, Runnable runnable) {
        this.host = host;
        this.runnable = runnable;
    }

    @Override
    public final void f() {
        host.handler.removeCallbacks(runnable);
    }
}

// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package scheduling;

/** Runs tasks on a main-looper handler. */
public class Scheduler {
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    public void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }

    public void postDelayed(Runnable task, long delay) {
        handler.postDelayed(task, delay);
    }
}

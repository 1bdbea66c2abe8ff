// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package loccache;

/** Runs the work of a kind on its own thread; kind 9 gives an offline downloader its looper and handler. */
public class TaskRunner implements Runnable {
    public final Object target;
    public final int kind;
    public Object source;
    public boolean ready = true;

    public TaskRunner(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void run() {
        if (kind == 9 && target instanceof download.OfflineDownloader) {
            download.OfflineDownloader downloader = (download.OfflineDownloader) target;
            android.os.Looper.prepare();
            synchronized (downloader.monitor) {
                downloader.handler = new android.os.Handler(android.os.Looper.myLooper());
                downloader.monitor.notifyAll();
            }
            android.os.Looper.loop();
        }
    }
}

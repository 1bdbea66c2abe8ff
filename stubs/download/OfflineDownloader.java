// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package download;

public class OfflineDownloader {
    public java.util.concurrent.locks.ReentrantReadWriteLock lock;
    public Object monitor;
    public Object task, context, runner, peakTimes;
    public int randomTime;
    public DownloadClient client;
    public volatile android.os.Handler handler;
}

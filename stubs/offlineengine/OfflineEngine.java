// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package offlineengine;

import netresult.NetLocation;
import scanning.ScanSnapshot;

/** The offline engine has no data here: it locates nothing and keeps the online fixes it is told. */
public class OfflineEngine {
    public Object buffer, context, runner;
    public int state;
    public download.OfflineDownloader downloader;
    public Thread trainThread;
    public final java.util.List<NetLocation> onlineResults = new java.util.ArrayList<>();

    public NetLocation locate(ScanSnapshot scan, int level, boolean flag) {
        return null;
    }

    public void onOnlineResult(ScanSnapshot scan, NetLocation location, String traceId) {
        onlineResults.add(location);
    }
}

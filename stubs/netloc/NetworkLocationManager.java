// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package netloc;

import netresult.NetLocation;
import scanning.ScanSnapshot;

/** State of network location shared with its dispatcher; deliver hands results to the listener. */
public class NetworkLocationManager {
    public static class Strategy {
        public boolean cacheEnabled = true, offlineEnabled = true, useOffline = true, strict, moving;
        public long longInterval = 30000L, shortInterval = 10000L;

        public boolean isCacheEnabled() {
            return cacheEnabled;
        }

        public boolean isOfflineEnabled() {
            return offlineEnabled && useOffline;
        }
    }

    public static class RequestFlags {
        public boolean attachLast, enableExtra;
    }

    public static class Holder {
        public Object value;
    }

    public static class Config {
        public Strategy strategy = new Strategy();
        public RequestFlags requestFlags = new RequestFlags();
        public Holder onlineConfig = new Holder();
    }

    public static class Worker {
        public long interval = 2000L;
        public int level, workType;
        public int finished;

        public void onLocateFinished() {
            finished++;
        }
    }

    public static class RequestQueue {
        public final Object lock = new Object();
        public java.util.LinkedList<Object> requests = new java.util.LinkedList<>();
        public Object callback, interceptor;
        public senders.RequestSender sender;
    }

    public interface Encoder {
        Object encode(ScanSnapshot scan);
    }

    public static class Fallback {
        public Object engine;

        public void init() {
            engine = new matching.MatchEngine();
        }
    }

    public interface Listener {
        void onLocation(ScanSnapshot scan, NetLocation location);
    }

    public Config config = new Config();
    public Worker worker = new Worker();
    public RequestQueue requestQueue = new RequestQueue();
    public support.DualRef callbackHolder = new support.DualRef();
    public Holder timeoutTask = new Holder();
    public Encoder encoder = scan -> null;
    public Listener listener;
    public loccache.LocationCache cache;
    public Fallback fallback;
    public telsavik.LocationDispatcher offline;
    public onlinerequest.OnlineRequest pendingRequest;
    public NetLocation lastResult, lastOnline, lastOnlineResult, reportedLocation;
    public ScanSnapshot lastScan, lastOnlineScan;
    public long blockedUntil, retryAfter, lastMismatchTime, lastOnlineTime, lastRequestTime;
    public int networkCategory;
    public boolean networkConnected, useOnlineHistory;
    public Object requestTag;
    public final java.util.Map<Integer, Integer> counts = new java.util.HashMap<>();

    public synchronized void count(int id) {
        Integer n = counts.get(id);
        counts.put(id, n == null ? 1 : n + 1);
    }

    public void deliver(ScanSnapshot scan, NetLocation location) {
        if (listener != null) {
            listener.onLocation(scan, location);
        }
    }
}

// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package loccache;

import netresult.NetLocation;
import scanning.ScanSnapshot;

/** Keeps the last result per main-cell key. */
public class LocationCache {
    public static class Entry {
        public NetLocation location;
        public int[] counts = new int[3];
        public int sampleCount;
        public float confidence, radius;

        public NetLocation toResult() {
            return location == null ? null : new NetLocation(location);
        }
    }

    public Object config;
    private final java.util.Map<String, Entry> entries = new java.util.HashMap<>();

    public static boolean fillKey(ScanSnapshot scan, CacheKey key, helpers.CacheMatch match) {
        if (scan == null || scan.mainCell == null || scan.mainCell.key() == null) {
            return false;
        }
        key.value = scan.mainCell.key();
        return true;
    }

    public synchronized Entry lookup(CacheKey key, helpers.CacheMatch match) {
        Entry entry = entries.get(key.value);
        if (entry != null) {
            match.matchedKeys.add(key.value);
        }
        return entry;
    }

    public synchronized void put(ScanSnapshot scan, NetLocation location) {
        if (scan == null || scan.mainCell == null || scan.mainCell.key() == null) {
            return;
        }
        Entry entry = new Entry();
        entry.location = new NetLocation(location);
        entry.sampleCount = 1;
        entries.put(scan.mainCell.key(), entry);
    }
}

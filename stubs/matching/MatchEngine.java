// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package matching;

import netresult.NetLocation;
import scanning.ScanSnapshot;

/** Remembers the last online fix per main-cell key and answers it for the same key. */
public class MatchEngine {
    private final java.util.Map<String, NetLocation> learned = new java.util.HashMap<>();

    public NetLocation locate(ScanSnapshot scan, int level) {
        if (scan == null || scan.mainCell == null) {
            return null;
        }
        NetLocation known = learned.get(scan.mainCell.key());
        return known == null ? null : new NetLocation(known);
    }

    public void learn(ScanSnapshot scan, NetLocation location) {
        if (scan != null && scan.mainCell != null && location != null) {
            learned.put(scan.mainCell.key(), new NetLocation(location));
        }
    }
}

// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package common;

/** Counts events by id; reportBytes keeps the last record per id. */
public final class StatsReporter {
    public static final java.util.Map<Integer, Integer> counts = new java.util.HashMap<>();
    public static final java.util.Map<Integer, byte[]> records = new java.util.HashMap<>();

    public static synchronized void count(int id) {
        Integer n = counts.get(id);
        counts.put(id, n == null ? 1 : n + 1);
    }

    public static synchronized void reportBytes(int id, byte[] data) {
        records.put(id, data);
    }
}

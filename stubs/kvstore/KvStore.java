// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package kvstore;

/** Values held in memory; commit keeps them. */
public class KvStore {
    private final java.util.Map<String, Object> values = new java.util.HashMap<>();

    public synchronized int getInt(String key, int defaultValue) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public synchronized long getLong(String key) {
        Object v = values.get(key);
        return v instanceof Long ? (Long) v : 0L;
    }

    public synchronized void putInt(int value, String key) { values.put(key, value); }
    public synchronized void putLong(long value, String key) { values.put(key, value); }
    public void commit() { }
}

// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package util;

public final class Counter {
    public static final java.util.Map<String, Integer> counts = new java.util.HashMap<>();

    public static synchronized void increment(String name) {
        Integer n = counts.get(name);
        counts.put(name, n == null ? 1 : n + 1);
    }
}

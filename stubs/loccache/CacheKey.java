// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package loccache;

public class CacheKey {
    public final Object config;
    public String value;

    public CacheKey(Object config) {
        this.config = config;
    }
}

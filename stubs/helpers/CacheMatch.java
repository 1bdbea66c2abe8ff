// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package helpers;

public class CacheMatch {
    public final int kind;
    public java.util.HashSet<Object> matchedKeys = new java.util.HashSet<>();

    public CacheMatch(int kind) {
        this.kind = kind;
    }
}

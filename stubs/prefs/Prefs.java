// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package prefs;

public class Prefs {
    public static final Prefs INSTANCE = new Prefs();
    private final java.util.Map<String, String> values = new java.util.HashMap<>();

    public synchronized String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }
}

// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package cloud;

public final class CloudState {
    public static class Reporter {
        public Object target;
    }

    public static class Settings {
        public int offlineLevel, requestVersion = 3;
    }

    public static Reporter reporter;
    public static Settings settings;
}

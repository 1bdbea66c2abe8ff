// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package device;

public class GpsState {
    public static final GpsState INSTANCE = new GpsState();
    public boolean enabled;

    public boolean isEnabled() { return enabled; }
}

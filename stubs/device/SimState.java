// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package device;

public class SimState {
    public static final SimState INSTANCE = new SimState();
    public boolean ready;

    public boolean isReady() { return ready; }
}

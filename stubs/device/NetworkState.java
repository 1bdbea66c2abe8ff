// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package device;

public class NetworkState {
    public static final NetworkState INSTANCE = new NetworkState();
    public int type;

    public int getType() { return type; }
}

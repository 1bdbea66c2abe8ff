// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package netmonitor;

public final class NetworkMonitor {
    public static boolean connected = true;

    public static boolean isConnected() { return connected; }
}

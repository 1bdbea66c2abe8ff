// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package netloc;

public class RequestTracker {
    public final NetworkLocationManager manager;
    public final int kind;
    public java.util.LinkedList<Long> timestamps = new java.util.LinkedList<>();

    public RequestTracker(NetworkLocationManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    public void reset() {
        timestamps.clear();
    }
}

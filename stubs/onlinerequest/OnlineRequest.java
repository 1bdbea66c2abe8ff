// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package onlinerequest;

public class OnlineRequest {
    public scanning.ScanSnapshot scan;
    public byte[] payload;
    public Object encoded;
    public support.DualRef config;
    public String traceId = java.util.UUID.randomUUID().toString();
    public int workType, version, mode, option;
    public boolean enableExtra, attachLast, enabled, cacheQueried;
    public Object tag;
    public String extra;

    public OnlineRequest(scanning.ScanSnapshot scan, byte[] payload, Object encoded, support.DualRef config) {
        this.scan = scan;
        this.payload = payload;
        this.encoded = encoded;
        this.config = config;
    }
}

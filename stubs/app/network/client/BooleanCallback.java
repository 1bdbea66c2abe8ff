// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package app.network.client;

/** Upload channel of the AMap location SDK: hands out payloads while enabled and records the outcome. */
public class BooleanCallback {
    public boolean enabled;
    public Object source;
    public Boolean lastSuccess;

    public synchronized void onResult(boolean success, payloads.Payload payload) {
        lastSuccess = success;
    }
}

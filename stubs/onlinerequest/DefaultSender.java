// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package onlinerequest;

/** Takes requests in; nothing answers them here, so the timeout path ends each one. */
public class DefaultSender implements senders.RequestSender {
    public String country = "";

    @Override
    public boolean send(OnlineRequest request, support.DualRef callbackHolder, boolean withInterceptor) {
        return true;
    }
}

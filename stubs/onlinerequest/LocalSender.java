// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package onlinerequest;

public class LocalSender implements senders.RequestSender {
    public final int mode;

    public LocalSender(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean send(OnlineRequest request, support.DualRef callbackHolder, boolean withInterceptor) {
        return true;
    }
}

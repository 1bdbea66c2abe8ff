// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package senders;

public interface RequestSender {
    boolean send(onlinerequest.OnlineRequest request, support.DualRef callbackHolder, boolean withInterceptor);
}

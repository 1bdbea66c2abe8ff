// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package onlinerequest;

public class OnlineResponse {
    public netresult.NetLocation result;
}

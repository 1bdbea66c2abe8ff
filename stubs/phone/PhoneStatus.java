// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package phone;

public class PhoneStatus {
    public int screenState, simState, networkConnected, networkType, lockState, gpsState, locationDim;

    @Override
    public String toString() {
        return "screen=" + screenState + ",sim=" + simState + ",net=" + networkConnected + ",type=" + networkType
            + ",lock=" + lockState + ",gps=" + gpsState + ",dim=" + locationDim;
    }
}

// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package util;

public final class Texts {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static String describe(netresult.NetLocation location) {
        return location == null ? "null" : location.latitude + "," + location.longitude + "," + location.traceId;
    }
}

// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package common;

public final class LocLog {
    public static void print(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }
}

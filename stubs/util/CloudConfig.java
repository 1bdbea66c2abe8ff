// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package util;

/** Cloud settings; none are served here, so every key is unset. */
public final class CloudConfig {
    public static int[][] getIntRanges(String key) {
        return null;
    }

    public static int getInt(String key) {
        return 0;
    }

    public static boolean inTimeRanges(long time, Object ranges) {
        return false;
    }
}

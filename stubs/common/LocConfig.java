// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package common;

public final class LocConfig {
    public static boolean checkOfflineTag;
    public static double offlineMaxDistance = 1000.0;
    public static long onlineMinInterval = 1000L;
    public static Object peakTimeRanges;
    public static boolean refreshCachedTime;
    public static String requestExtra;
    public static int requestMode;
    public static int requestOption;
}

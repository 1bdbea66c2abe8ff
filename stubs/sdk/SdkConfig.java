// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package sdk;

public final class SdkConfig {
    public static int productType;
    public static String channel = "";
    public static boolean localDisabled;
}

// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package params;

public final class UrlParams {
    public static String query = "";

    public static String commonQuery() { return query; }
}

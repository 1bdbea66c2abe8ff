// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package gnss;

/** Location callbacks registered with the system location manager. */
public class CallbackRegistry {
    public final java.util.List<Object> callbacks = new java.util.ArrayList<>();
}

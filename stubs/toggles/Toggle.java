// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values.
package toggles;

public class Toggle {
    public boolean on;
}

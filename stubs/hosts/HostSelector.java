// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package hosts;

public final class HostSelector {
    private static final HostSelector INSTANCE = new HostSelector();
    public int mode;

    public static HostSelector getInstance() {
        return INSTANCE;
    }

    public void select(int mode) {
        this.mode = mode;
    }
}

// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package support;

public class DualRef {
    public Object first;
    public Object second;
    public int kind;
    public boolean flag;

    public DualRef() {
    }

    public DualRef(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}

// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package holders;

public class Ref {
    public final Object value;
    public final int kind;

    public Ref(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }
}

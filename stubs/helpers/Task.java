// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package helpers;

public class Task {
    public final Object owner;
    public final int kind;

    public Task(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }
}

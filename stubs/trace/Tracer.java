// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package trace;

/** Keeps the marks in order. */
public final class Tracer {
    public static final Tracer INSTANCE = new Tracer();
    public final java.util.List<String> marks = new java.util.ArrayList<>();

    public synchronized void mark(String name) {
        marks.add(name);
    }
}

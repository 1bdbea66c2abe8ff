// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values.
package pipeline;

public class PipelineFlags {
    public boolean enabled, autoFlush;
}

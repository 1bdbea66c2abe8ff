// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package codec;

public class BufferWriter {
    public final int offset;
    public final java.nio.ByteBuffer buffer;

    public BufferWriter(int offset, java.nio.ByteBuffer buffer) {
        this.offset = offset;
        this.buffer = buffer;
    }
}

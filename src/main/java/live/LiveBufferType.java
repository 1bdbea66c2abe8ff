/*
 * Lists four buffer kinds: unknown, byte buffer, byte array and texture.
 */
package live;

public enum LiveBufferType {
    V2TXLiveBufferTypeUnknown,
    V2TXLiveBufferTypeByteBuffer,
    V2TXLiveBufferTypeByteArray,
    V2TXLiveBufferTypeTexture
}

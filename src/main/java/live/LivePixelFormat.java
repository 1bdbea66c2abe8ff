/*
 * Lists three pixel formats: unknown, I420 and 2D texture.
 */
package live;

public enum LivePixelFormat {
    V2TXLivePixelFormatUnknown,
    V2TXLivePixelFormatI420,
    V2TXLivePixelFormatTexture2D
}

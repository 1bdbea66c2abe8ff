// Stand-in for the FaceUnity SDK's video encoder (com.faceunity.core): the SDK can't be had.
// Encoding is never started here, so there is no GL context to release.
package com.faceunity.core.media.video.encoder

class MediaVideoEncoder {
    /** Releases the encoder's GL resources; the stand-in holds none. */
    fun releaseGL() {}
}

// Stand-in for the FaceUnity SDK's media player helper (com.faceunity.core): the SDK can't be had.
// Only its prepared step is called: a prepared player starts playing.
package com.faceunity.core.media.midea

import android.media.MediaPlayer

class MediaPlayerHelper {
    companion object {
        /** The helper's player has prepared: playback starts. */
        @JvmStatic
        fun c(helper: MediaPlayerHelper, player: MediaPlayer) {
            player.start()
        }
    }
}

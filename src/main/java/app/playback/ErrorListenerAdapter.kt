package app.playback

import android.media.MediaPlayer

/**
 * Hands a MediaPlayer error on to an [ErrorListener], reporting the player wrapper ([source]) as
 * the failing player: the wrapper (kind 0, TypedWrapper) or the view (kind 1, VideoPlayerView).
 */
class ErrorListenerAdapter(private val source: Any, private val listener: Any, private val kind: Int) :
    MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean =
        (listener as ErrorListener).onError(source as VideoPlayer, what, extra)
}

package app.playback

/** Told when a [VideoPlayer] fails; true when the error was handled. */
interface ErrorListener {
    fun onError(player: VideoPlayer, what: Int, extra: Int): Boolean
}

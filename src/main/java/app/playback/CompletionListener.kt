package app.playback

/** Told when a [VideoPlayer] has played to the end. */
interface CompletionListener {
    fun onCompletion(player: VideoPlayer)
}

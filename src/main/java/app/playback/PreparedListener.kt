package app.playback

/** Told when a [VideoPlayer] is prepared and can start. */
interface PreparedListener {
    fun onPrepared(player: VideoPlayer)
}

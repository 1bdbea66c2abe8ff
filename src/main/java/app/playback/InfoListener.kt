package app.playback

/** Listens for a [VideoPlayer]'s info events (rotation changes are recorded by the player view). */
interface InfoListener

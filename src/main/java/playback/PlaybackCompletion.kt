package playback

/** Run once when voice playback ends or is stopped. */
typealias PlaybackCompletion = () -> Unit

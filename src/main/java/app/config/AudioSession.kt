package app.config

import android.media.AudioManager

/** Audio focus held for playback; given up when another app takes the focus. */
class AudioSession(private val audioManager: AudioManager) {
    var focusListener: AudioManager.OnAudioFocusChangeListener? = null

    @Suppress("DEPRECATION")
    fun abandon() {
        focusListener?.let { audioManager.abandonAudioFocus(it) }
        focusListener = null
    }
}

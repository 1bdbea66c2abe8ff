/*
 * Adapts MediaPlayer prepared events by kind: kinds 0 and 1 pass their wrapping player to a
 * PreparedListener, and any other kind starts chat voice playback, with second holding the message
 * id the player was prepared for.
 */
package app.playback

import android.media.MediaPlayer
import app.wrapper.TypedWrapper
import com.obdavio.qinghuan.chat.ChatActivity

class PlaybackPreparedListener(private val first: Any, private val second: Any, private val kind: Int) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        when (kind) {
            0 -> {
                val source = first as TypedWrapper
                (second as PreparedListener).onPrepared(source)
            }
            1 -> {
                val source = first as VideoPlayer
                (second as PreparedListener).onPrepared(source)
            }
            else -> {
                val activity = first as ChatActivity
                // Ignore players that were replaced or messages that changed while preparing.
                if (activity.voicePlayer !== player || activity.playingMessageId != second as String) return
                // The prepared flag is set before playback starts, and only after the identity and
                // message checks pass.
                activity.playbackPrepared = true
                player.start()
                // If no view is recorded as playing, playback still starts but no voice button is
                // updated.
                activity.playingView?.let { activity.updateVoiceButton(it, activity.playingDuration, true) }
            }
        }
    }
}

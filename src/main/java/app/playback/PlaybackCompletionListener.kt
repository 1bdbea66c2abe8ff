/*
 * Adapts MediaPlayer completion events by kind: kinds 0 and 1 forward to a CompletionListener with
 * their wrapping player instead of the raw MediaPlayer, and any other kind asks
 * SocialPreferencesActivity to release the finished player together with its file.
 */
package app.playback

import android.media.MediaPlayer
import app.wrapper.TypedWrapper
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import java.io.File

class PlaybackCompletionListener(private val first: Any, private val second: Any, private val kind: Int) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        when (kind) {
            0 -> {
                val source = first as TypedWrapper
                (second as CompletionListener).onCompletion(source)
            }
            1 -> {
                val source = first as VideoPlayer
                (second as CompletionListener).onCompletion(source)
            }
            else -> (first as SocialPreferencesActivity).releasePlayer(player, second as File)
        }
    }
}

/*
 * Starts a prepared greeting player only if it is still the activity's current player for the same
 * playback generation and the session is valid. Otherwise the player and its audio file are
 * released instead.
 */
package app.settings

import android.media.MediaPlayer
import android.widget.Toast
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import java.io.File

internal class SollatixPreparedListener(
    private val activity: SocialPreferencesActivity,
    private val requestId: Int,
    private val audioFile: File,
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        val hasRequiredData = activity.mediaPlayer === player &&
            requestId == activity.playbackGeneration && activity.isSessionValid()
        if (hasRequiredData) {
            player.start()
            Toast.makeText(activity, "正在播放平台招呼语音", Toast.LENGTH_SHORT).show()
        } else {
            activity.releasePlayer(player, audioFile)
        }
    }
}

/*
 * Handles MediaPlayer errors for two activities chosen by tag: 0 for SocialPreferencesActivity,
 * any other tag for ChatActivity. The cast throws ClassCastException if the activity does not
 * match its tag.
 */
package app.settings;

import android.media.MediaPlayer;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obdavio.qinghuan.chat.ChatActivity;
import com.obdavio.qinghuan.settings.SocialPreferencesActivity;

/** MediaPlayer 错误处理。 */
public class MediaErrorListener implements MediaPlayer.OnErrorListener {

    public final int index;
    public final AppCompatActivity activity;

    public MediaErrorListener(AppCompatActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        switch (index) {
            case 0: {
                SocialPreferencesActivity self = (SocialPreferencesActivity) activity;
                // The player is released first, and the activity's field is cleared only if it
                // still points at this player, so a newer player is kept.
                mp.release();
                if (self.mediaPlayer == mp) {
                    self.mediaPlayer = null;
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the OnCompletionListener.
                return true;
            }
            default:
                ChatActivity self = (ChatActivity) activity;
                if (self.getVoicePlayer() == mp) {
                    // The active voice player goes through stopPlayback and a stray player is
                    // simply released; the toast shows in both cases.
                    self.stopPlayback();
                } else {
                    mp.release();
                }
                Toast.makeText(self, "语音播放失败", Toast.LENGTH_SHORT).show();
                return true;
        }
    }
}

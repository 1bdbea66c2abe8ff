/*
 * Reacts to a MediaPlayer finishing playback, in one of four ways chosen by mode. Mode 0 advances
 * a GiftOverlayQueue. Mode 1 closes the gift animation activity. Mode 2 releases the player held
 * by the social preferences screen. Any other mode ends voice playback in the chat screen. The
 * target object is cast to the type its mode expects.
 */
package callbacks;

import android.media.MediaPlayer;

import com.obdavio.qinghuan.chat.ChatActivity;
import com.obdavio.qinghuan.gift.GiftAnimationActivity;
import com.obdavio.qinghuan.settings.SocialPreferencesActivity;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final Object target;

    public CompletionListener(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        int i = this.mode;
        Object obj = this.target;
        switch (i) {
            case 0:
                ((GiftOverlayQueue) obj).skipCurrent();
                return;
            case 1:
                GiftAnimationActivity giftAnimationActivity = (GiftAnimationActivity) obj;
                int i2 = GiftAnimationActivity.defaultFlags;
                // Skips finish when the activity is already closing.
                if (!giftAnimationActivity.isFinishing()) {
                    giftAnimationActivity.finish();
                    return;
                }
                return;
            case 2:
                SocialPreferencesActivity socialPreferencesActivity = (SocialPreferencesActivity) obj;
                int i3 = SocialPreferencesActivity.INITIAL_VALUE;
                // The player is released before the comparison; comparing references still works
                // afterwards.
                mediaPlayer.release();
                // The field is cleared only if it still points at this player, so a newer player
                // started in the meantime is not lost.
                if (socialPreferencesActivity.mediaPlayer == mediaPlayer) {
                    socialPreferencesActivity.mediaPlayer = null;
                    return;
                }
                return;
            default:
                ChatActivity chatActivity = (ChatActivity) obj;
                // The chat's current voice player is stopped through stopPlayback so the
                // activity's own state is updated. A player it no longer tracks is simply released
                // here.
                if (chatActivity.getVoicePlayer() == mediaPlayer) {
                    chatActivity.stopPlayback();
                    return;
                } else {
                    mediaPlayer.release();
                    return;
                }
        }
    }
}

/*
 * Starts media once a MediaPlayer is prepared. Modes 0 and 1 turn looping off and start the target
 * VideoView, so the clip plays exactly once. Any other mode passes the helper and player to
 * MediaPlayerHelper.c.
 */
package callbacks;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.faceunity.core.media.midea.MediaPlayerHelper;
import com.obdavio.qinghuan.gift.GiftAnimationActivity;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final int mode;
    public final Object target;

    public PreparedListener(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        int i = this.mode;
        Object obj = this.target;
        switch (i) {
            case 0:
                VideoView view = (VideoView) obj;
                // Looping is turned off before start so the completion callback fires after a
                // single pass.
                mediaPlayer.setLooping(false);
                view.start();
                return;
            case 1:
                VideoView videoView = (VideoView) obj;
                int i2 = GiftAnimationActivity.defaultFlags;
                mediaPlayer.setLooping(false);
                videoView.start();
                return;
            default:
                MediaPlayerHelper.c((MediaPlayerHelper) obj, mediaPlayer);
                return;
        }
    }
}

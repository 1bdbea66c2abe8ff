/*
 * Records the video rotation on a VideoPlayerView when MediaPlayer reports info code 10001, so
 * that VideoSizeForwarder can apply it later; the held InfoListener is only null-checked.
 */
package app.playback;

import android.media.MediaPlayer;

public final class PlayerInfoForwarder implements MediaPlayer.OnInfoListener {
    public final VideoPlayerView view;
    public final InfoListener listener;

    public PlayerInfoForwarder(VideoPlayerView view, InfoListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public final boolean onInfo(MediaPlayer player, int what, int extra) {
        VideoPlayerView view = this.view;
        view.getClass();
        this.listener.getClass();
        // 10001: the video rotation changed; extra holds the new rotation in degrees
        if (what == 10001) {
            view.videoRotation = extra;
        }
        // False reports the info as not handled.
        return false;
    }
}

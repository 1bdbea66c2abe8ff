package app.playback;

import android.content.Context;

/**
 * A video player as the media picker drives it (VideoPlayerView over MediaPlayer): source,
 * transport and the player's event listeners.
 */
public interface VideoPlayer {
    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    void setDataSource(Context context, String path);

    void pause();

    void reset();

    void resume();

    void seekTo(int position);

    void setOnCompletionListener(CompletionListener listener);

    void setOnErrorListener(ErrorListener listener);

    void setOnInfoListener(InfoListener listener);

    void setOnPreparedListener(PreparedListener listener);

    void setOnVideoSizeChangedListener(VideoSizeListener listener);

    void start();

    void stop();
}

/*
 * Pushes each video size change from the MediaPlayer into the view's AspectRatioTextureView, along
 * with the rotation last stored on the view, and turns the texture view by those degrees.
 */
package app.playback;

import android.media.MediaPlayer;

public final class VideoSizeForwarder implements MediaPlayer.OnVideoSizeChangedListener {
    public final VideoPlayerView view;
    public final VideoSizeListener listener;

    public VideoSizeForwarder(VideoPlayerView view, VideoSizeListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        VideoPlayerView view = this.view;
        AspectRatioTextureView textureView = view.textureView;
        int rotation = view.videoRotation;
        textureView.videoWidth = width;
        textureView.videoHeight = height;
        textureView.videoRotation = rotation;
        textureView.setRotation(rotation);
        // The layout pass reruns onMeasure with the new size and rotation.
        textureView.requestLayout();
        this.listener.getClass();
    }
}

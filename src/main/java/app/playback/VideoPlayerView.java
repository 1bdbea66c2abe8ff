/*
 * Wraps a MediaPlayer in a FrameLayout behind the VideoPlayer interface and renders through an
 * AspectRatioTextureView. Each control and listener method does nothing when mediaPlayer is null
 * and otherwise forwards to the player. As a SurfaceTextureListener it gives the player a Surface
 * when the texture becomes available and releases it when the texture is destroyed. Rotation from
 * info events is stored in videoRotation, and VideoSizeForwarder applies it to the texture view on
 * the next size change, so rotation takes effect only when the info listener is installed.
 */
package app.playback;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import app.records.CallAdoptionRecord;

public final class VideoPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener, VideoPlayer {
    public MediaPlayer mediaPlayer;
    public AspectRatioTextureView textureView;
    /**
     * Written by PlayerInfoForwarder and read by VideoSizeForwarder; it stays 0 until a 10001 info
     * event arrives.
     */
    public int videoRotation;
    /**
     * The Surface given to the player; it is released here when replaced or when the texture is
     * destroyed.
     */
    private Surface surface;

    @Override
    public long getCurrentPosition() {
        // Reports 0 instead of failing when there is no player; the player's int milliseconds are
        // widened to long.
        MediaPlayer player = this.mediaPlayer;
        long position;
        if (player != null) {
            position = (long) player.getCurrentPosition();
        } else {
            position = 0L;
        }

        return position;
    }

    @Override
    public long getDuration() {
        MediaPlayer player = this.mediaPlayer;
        long duration;
        if (player != null) {
            duration = (long) player.getDuration();
        } else {
            duration = 0L;
        }

        return duration;
    }

    @Override
    public final boolean isPlaying() {
        MediaPlayer player = this.mediaPlayer;
        boolean playing;
        if (player != null && player.isPlaying()) {
            playing = true;
        } else {
            playing = false;
        }

        return playing;
    }

    @Override
    public final void setDataSource(Context context, String videoPath) {
        if (mediaPlayer != null) {
            try {
                // Strings that CallAdoptionRecord.isUri accepts are parsed and opened through the
                // Context; anything else goes to the path or URL overload.
                if (CallAdoptionRecord.isUri(videoPath)) {
                    Uri uri = Uri.parse(videoPath);
                    mediaPlayer.setDataSource(context, uri);
                } else {
                    mediaPlayer.setDataSource(videoPath);
                }
                mediaPlayer.setLooping(false);
                // prepareAsync returns at once, so starting must wait for the prepared callback;
                // any exception, such as calling this outside the idle state, is swallowed and no
                // callback follows.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            // Releases the previous Surface before wrapping the new texture, so a reattached
            // texture does not leave the old one alive.
            if (surface != null) {
                surface.release();
            }
            surface = new Surface(surfaceTexture);
            player.setSurface(surface);
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true tells TextureView to release the SurfaceTexture itself.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public final void pause() {
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public final void reset() {
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            // Returns the player to idle, the state setDataSource needs before it can load another
            // video.
            player.reset();
        }
    }

    @Override
    public final void resume() {
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            // Makes the same call as start; MediaPlayer continues from the paused position.
            player.start();
        }
    }

    @Override
    public final void seekTo(int position) {
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            player.seekTo(position);
        }
    }

    @Override
    public void setOnCompletionListener(CompletionListener listener) {
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            if (listener != null) {
                // Each setter wraps the callback in an adapter that also holds this view; a null
                // callback clears the player's listener instead.
                player.setOnCompletionListener(new PlaybackCompletionListener(this, listener, 1));
            } else {
                player.setOnCompletionListener(null);
            }
        }
    }

    @Override
    public void setOnErrorListener(ErrorListener listener) {
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            if (listener != null) {
                player.setOnErrorListener(new ErrorListenerAdapter(this, listener, 1));
            } else {
                player.setOnErrorListener(null);
            }
        }
    }

    @Override
    public void setOnInfoListener(InfoListener listener) {
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            if (listener != null) {
                // The forwarder stores rotation on this view rather than calling the listener.
                player.setOnInfoListener(new PlayerInfoForwarder(this, listener));
            } else {
                player.setOnInfoListener(null);
            }
        }
    }

    @Override
    public void setOnPreparedListener(PreparedListener listener) {
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            if (listener != null) {
                player.setOnPreparedListener(new PlaybackPreparedListener(this, listener, 1));
            } else {
                player.setOnPreparedListener(null);
            }
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(VideoSizeListener listener) {
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            if (listener != null) {
                // The forwarder copies the new size and the current videoRotation into textureView
                // and requests layout.
                player.setOnVideoSizeChangedListener(new VideoSizeForwarder(this, listener));
            } else {
                player.setOnVideoSizeChangedListener(null);
            }
        }
    }

    @Override
    public final void start() {
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            player.start();
        }
    }

    @Override
    public final void stop() {
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            // After stop, the player must be prepared again before start works.
            player.stop();
        }
    }

    public VideoPlayerView(Context context) {
        super(context);
    }
}

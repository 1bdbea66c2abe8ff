package app.playback;

/** Told when the video being played changes size. */
public interface VideoSizeListener {
}

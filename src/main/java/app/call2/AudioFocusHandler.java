/*
 * Releases the audio session when the system reports audio focus is lost, either permanently (-1,
 * AUDIOFOCUS_LOSS) or transiently (-2). Other focus changes, including ducking and gains, are
 * ignored.
 */
package app.call2;

import android.media.AudioManager;

import app.config.AudioSession;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    public final AudioSession session;

    public AudioFocusHandler(AudioSession sessionVal) {
        this.session = sessionVal;
    }

    public final void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case -2:
            case -1:
                session.abandon();
        }
    }
}

/*
 * Mirrors SeekBar progress into a text view and the bar's content description; for user drags it
 * also saves the value and refreshes the preview.
 */
package app.settings;

import android.widget.SeekBar;
import android.widget.TextView;

import com.obdavio.qinghuan.settings.SocialPreferencesActivity;

/** SeekBar onProgress：更新数字与 contentDescription，用户拖动时保存并刷新。 */
public final class SeekBarTextListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView valueView;
    public final String description;
    public final SocialPreferencesActivity activity;

    public SeekBarTextListener(TextView valueView, String description, SocialPreferencesActivity activity) {
        this.valueView = valueView;
        this.description = description;
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        valueView.setText(String.valueOf(progress));
        String desc = description;
        if (seekBar != null) {
            // Example: description "x" with progress 30 gives "x，当前 30". The null check skips this
            // step when no SeekBar is passed.
            seekBar.setContentDescription(desc + "，当前 " + progress);
        }
        // Saving and preview run only for user drags, so setProgress from code never writes back.
        // description doubles as the key passed to setParamValue.
        if (fromUser) {
            SocialPreferencesActivity act = activity;
            act.getSettingsRepository().setParamValue(progress, desc);
            act.updatePreviewFilter();
        }
    }

    /**
     * Touch start and stop need no handling, since each change is handled in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

/*
 * A NumberPicker formatter that shows each value with a fixed suffix through StringFormatter. The
 * mode only decides which screen's static is read, and the output does not depend on it.
 */
package app.profile;

import android.widget.NumberPicker;

import com.obdavio.qinghuan.auth.ProfileSetupActivity;
import com.obdavio.qinghuan.profile.ProfileEditActivity;

import prefs.StringFormatter;

public final class PickerFormatter implements NumberPicker.Formatter {

    public final String suffix;
    public final int mode;

    public PickerFormatter(String suffix, int mode) {
        this.mode = mode;
        this.suffix = suffix;
    }

    @Override
    public final String format(int value) {
        switch (mode) {
            case 0:
                int state = ProfileEditActivity.DEFAULT_STATE;
                break;
            default:
                int flags = ProfileSetupActivity.defaultFlags;
        }

        // Every mode reaches this call, so the text depends only on the value and the suffix given
        // at construction.
        return StringFormatter.format(value, this.suffix);
    }
}

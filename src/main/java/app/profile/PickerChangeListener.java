/*
 * Keeps a day-style picker valid when related pickers change. On each change it asks
 * BirthdayUtils.daysInMonth for the limit, using the second and third pickers' values, sets that
 * as the first picker's maximum, and pulls the first picker's value down to fit. The four mode
 * branches differ only in which screen's static they read, and each then runs the same date logic.
 */
package app.profile;

import android.widget.NumberPicker;

import app.auth.BirthdayUtils;

import com.obdavio.qinghuan.auth.ProfileSetupActivity;
import com.obdavio.qinghuan.profile.ProfileEditActivity;

import kotlin.ranges.RangesKt;

import kotlin.text.Regex;

public final class PickerChangeListener
    implements android.widget.NumberPicker.OnValueChangeListener {

    public final NumberPicker firstPicker;
    public final NumberPicker secondPicker;
    public final NumberPicker thirdPicker;
    public final int mode;

    public PickerChangeListener(NumberPicker firstPicker, NumberPicker secondPicker, NumberPicker thirdPicker, int mode) {
        this.mode = mode;
        this.firstPicker = firstPicker;
        this.secondPicker = secondPicker;
        this.thirdPicker = thirdPicker;
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        // The result depends only on the three stored pickers' current values. The picker argument
        // and the old and new values are not consulted, whichever picker fired.
        switch (mode) {
            case 0: {
                int state = ProfileEditActivity.DEFAULT_STATE;
                // The current value is saved before setMaxValue so the clamp below starts from
                // what the user had selected.
                int value = firstPicker.getValue();
                Regex dateRegex = BirthdayUtils.DATE_REGEX;
                int maxDay = BirthdayUtils.daysInMonth(secondPicker.getValue(), thirdPicker.getValue());
                firstPicker.setMaxValue(maxDay);
                // The maximum is read back from the picker. For example, a value of 31 with a
                // limit of 28 becomes 28, while a value of 15 stays 15.
                firstPicker.setValue(RangesKt.coerceAtMost(value, firstPicker.getMaxValue()));
                break;
            }
            case 1: {
                int state = ProfileEditActivity.DEFAULT_STATE;
                int value = firstPicker.getValue();
                Regex dateRegex = BirthdayUtils.DATE_REGEX;
                int maxDay = BirthdayUtils.daysInMonth(secondPicker.getValue(), thirdPicker.getValue());
                firstPicker.setMaxValue(maxDay);
                firstPicker.setValue(RangesKt.coerceAtMost(value, firstPicker.getMaxValue()));
                break;
            }
            case 2: {
                int flags = ProfileSetupActivity.defaultFlags;
                int value = firstPicker.getValue();
                Regex dateRegex = BirthdayUtils.DATE_REGEX;
                int maxDay = BirthdayUtils.daysInMonth(secondPicker.getValue(), thirdPicker.getValue());
                firstPicker.setMaxValue(maxDay);
                firstPicker.setValue(RangesKt.coerceAtMost(value, firstPicker.getMaxValue()));
                break;
            }
            default: {
                int flags = ProfileSetupActivity.defaultFlags;
                int value = firstPicker.getValue();
                Regex dateRegex = BirthdayUtils.DATE_REGEX;
                int maxDay = BirthdayUtils.daysInMonth(secondPicker.getValue(), thirdPicker.getValue());
                firstPicker.setMaxValue(maxDay);
                firstPicker.setValue(RangesKt.coerceAtMost(value, firstPicker.getMaxValue()));
            }
        }

    }
}

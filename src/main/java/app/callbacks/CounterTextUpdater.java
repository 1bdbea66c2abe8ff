/*
 * Refreshes a character counter. When invoked, it writes the EditText's current length over a
 * fixed limit into the TextView, then calls resetRequest on the activity. Mode 0 selects a limit
 * of 200; any other mode selects 300.
 */
package app.callbacks;

import android.widget.EditText;
import android.widget.TextView;

import com.obdavio.qinghuan.safety.SafetyCenterActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CounterTextUpdater implements Function0<Unit> {
    public final int mode;
    public final TextView view;
    public final EditText text;
    public final SafetyCenterActivity activity;

    public CounterTextUpdater(TextView view, EditText text, SafetyCenterActivity activity, int mode) {
        this.mode = mode;
        this.view = view;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        switch (this.mode) {
            case 0:
                showCountOutOf200();
                return Unit.INSTANCE;
            default:
                showCountOutOf300();
                return Unit.INSTANCE;
        }
    }

    private final void showCountOutOf200() {
        TextView textView = this.view;
        // For a 37-character entry this shows "37/200". The limit is only displayed here, not
        // enforced.
        textView.setText(((this.text.length() + "/") + 200));
        this.activity.resetRequest();
    }

    private final void showCountOutOf300() {
        TextView textView = this.view;
        textView.setText(((this.text.length() + "/") + 300));
        this.activity.resetRequest();
    }
}

/*
 * Adapts Android text-change events to a no-argument callback. Each onTextChanged call invokes the
 * stored callback once. The before and after hooks do nothing, so the callback sees only the
 * change itself, not the old or new text.
 */
package app.callbacks;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LengthWatcher implements TextWatcher {
    public final int mode;
    public final Function0<Unit> callback;

    public LengthWatcher(int mode, Function0<Unit> callback) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Only text changes are of interest.
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // Only text changes are of interest.
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Both branches make the same call, so the callback fires on every edit whatever the mode.
        switch (this.mode) {
            case 0:
                this.callback.invoke();
                return;
            default:
                this.callback.invoke();
                return;
        }
    }
}

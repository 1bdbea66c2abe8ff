/*
 * A click listener that runs the stored action only while the given text view is enabled, so taps
 * on a disabled view do nothing. Both mode branches read a static from a different screen and then
 * apply the same enabled check before calling the action.
 */
package app.profile;

import android.view.View;
import android.widget.TextView;

import com.obdavio.qinghuan.profile.ProfilePhotoViewerActivity;
import com.obdavio.qinghuan.settings.AccountSecurityActivity;

import kotlin.jvm.functions.Function0;

public final class ActionClickListener implements View.OnClickListener {

    public final TextView view;
    public final Function0 action;
    public final int mode;

    public ActionClickListener(TextView view, Function0 action, int mode) {
        this.mode = mode;
        this.view = view;
        this.action = action;
    }

    @Override
    public final void onClick(View clicked) {
        switch (mode) {
            case 0: {
                int flag = ProfilePhotoViewerActivity.PLACEHOLDER_INT;
                // The enabled state is read at click time, not at construction, so enabling or
                // disabling the view later changes whether the action runs.
                if (view.isEnabled()) {
                    action.invoke();
                }
                return;
            }
            default: {
                int flag = AccountSecurityActivity.initialFlag;
                if (view.isEnabled()) {
                    action.invoke();
                }
                return;
            }
        }
    }
}

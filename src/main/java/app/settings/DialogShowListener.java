/*
 * Wires the shown dialog's positive (-1) and negative (-2) buttons to GreetingRecordClickListener
 * with tags 0 and 1, sharing the activity and dialog.
 */
package app.settings;

import android.content.DialogInterface;

import com.obdavio.qinghuan.settings.SocialPreferencesActivity;

import app.ui.widget.StyledDialog;

/** 输入 Dialog show 监听。 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final StyledDialog dialog;
    public final SocialPreferencesActivity activity;

    public DialogShowListener(StyledDialog dialog, SocialPreferencesActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        StyledDialog d = dialog;
        SocialPreferencesActivity act = activity;
        // Setting the listener on the button view replaces any click listener the dialog had put
        // on that button.
        d.getButton(-1).setOnClickListener(new GreetingRecordClickListener(act, d, 0));
        d.getButton(-2).setOnClickListener(new GreetingRecordClickListener(act, d, 1));
    }
}

/*
 * Dialog dismiss listener that clears the owner's stored dialog reference. Kind 0 nulls
 * quotaDialog on an EncounterController, and any other kind nulls recordDialog on a
 * SocialPreferencesActivity, so a later null check on that field finds no dialog.
 */
package app.feed;

import android.content.DialogInterface;

import com.obdavio.qinghuan.settings.SocialPreferencesActivity;

public final class DismissClearListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissClearListener(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                ((EncounterController) this.target).quotaDialog = null;
                return;
            default:
                ((SocialPreferencesActivity) this.target).recordDialog = null;
                return;
        }
    }
}

/*
 * Handles a button in a gift store dialog. Mode 0 treats the clicked item index as a position in
 * NumberUtils.presetValues: it sets the quantity, dismisses the dialog and refreshes the send
 * button. Any other mode closes the store.
 */
package callbacks;

import android.content.DialogInterface;

import com.obdavio.qinghuan.gift.GiftStoreActivity;

public final class GiftStoreDialogClickListener implements DialogInterface.OnClickListener {
    public final GiftStoreActivity activity;
    public final int mode;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.mode;
        GiftStoreActivity activity = this.activity;
        switch (i2) {
            case 0:
                int i3 = GiftStoreActivity.DEFAULT_INDEX;
                // The item index maps straight to a preset: index 2 gives 52. An index outside 0
                // to 3 throws IndexOutOfBoundsException.
                activity.quantity = ((Number) NumberUtils.presetValues.get(i)).intValue();
                dialogInterface.dismiss();
                // Runs after quantity is updated so the refreshed button reflects the new amount.
                activity.updateSendButton();
                return;
            default:
                int i4 = GiftStoreActivity.DEFAULT_INDEX;
                activity.finish();
                return;
        }
    }

    public GiftStoreDialogClickListener(GiftStoreActivity giftStoreActivity, int i) {
        this.mode = i;
        this.activity = giftStoreActivity;
    }
}

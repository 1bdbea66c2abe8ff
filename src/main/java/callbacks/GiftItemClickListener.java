/*
 * Sends a pending gift from the gift store when clicked. The pending item's quantity is first
 * copied into the activity's quantity field, then sendGift runs with the item's gift and
 * recipient. Mode 0 always sends. Any other mode ignores the click while the activity's sending
 * flag is set.
 */
package callbacks;

import android.view.View;

import com.obdavio.qinghuan.gift.GiftStoreActivity;

public final class GiftItemClickListener implements View.OnClickListener {
    public final GiftStoreActivity activity;
    /**
     * 0 sends on every click; any other value refuses while a send is already in progress,
     * preventing duplicate sends from repeated taps.
     */
    public final int mode;

    public final PendingGiftSend item;

    public GiftItemClickListener(GiftStoreActivity giftStoreActivity, PendingGiftSend pendingGiftSend, int i) {
        this.mode = i;
        this.activity = giftStoreActivity;
        this.item = pendingGiftSend;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        PendingGiftSend pendingGiftSend = this.item;
        GiftStoreActivity giftStoreActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = GiftStoreActivity.DEFAULT_INDEX;
                // Overwrites any quantity the user chose earlier in the store with the one stored
                // on the pending item.
                giftStoreActivity.quantity = pendingGiftSend.quantity;
                giftStoreActivity.sendGift(pendingGiftSend.giftId, pendingGiftSend.recipientId);
                return;
            default:
                if (!giftStoreActivity.sending) {
                    giftStoreActivity.quantity = pendingGiftSend.quantity;
                    giftStoreActivity.sendGift(pendingGiftSend.giftId, pendingGiftSend.recipientId);
                    return;
                }
                return;
        }
    }
}

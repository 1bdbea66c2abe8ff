/*
 * Finishes the gift animation activity on a click. Every mode takes the same path. Unlike
 * ActivityFinisher, it does not first check isFinishing.
 */
package callbacks;

import android.view.View;

import com.obdavio.qinghuan.gift.GiftAnimationActivity;

public final class ActivityCloseClickListener implements View.OnClickListener {
    public final GiftAnimationActivity activity;
    /**
     * The value has no effect on the outcome, because each branch calls finish.
     */
    public final int mode;

    public ActivityCloseClickListener(GiftAnimationActivity giftAnimationActivity, int i) {
        this.mode = i;
        this.activity = giftAnimationActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        GiftAnimationActivity giftAnimationActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = GiftAnimationActivity.defaultFlags;
                giftAnimationActivity.finish();
                return;
            case 1:
                int i3 = GiftAnimationActivity.defaultFlags;
                giftAnimationActivity.finish();
                return;
            case 2:
                int i4 = GiftAnimationActivity.defaultFlags;
                giftAnimationActivity.finish();
                return;
            default:
                giftAnimationActivity.finish();
                return;
        }
    }
}

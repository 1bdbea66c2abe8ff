/*
 * Runnable that closes the gift animation activity. Modes 0 and 1 and the default check
 * isFinishing first, so a repeated run does not call finish twice. Modes 2 and 3 call finish
 * unconditionally.
 */
package callbacks;

import com.obdavio.qinghuan.gift.GiftAnimationActivity;

public final class ActivityFinisher implements Runnable {
    public final GiftAnimationActivity activity;
    public final int mode;

    public ActivityFinisher(GiftAnimationActivity giftAnimationActivity, int i) {
        this.mode = i;
        this.activity = giftAnimationActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        GiftAnimationActivity giftAnimationActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = GiftAnimationActivity.defaultFlags;
                // A finish already in progress is left alone rather than requested again.
                if (!giftAnimationActivity.isFinishing()) {
                    giftAnimationActivity.finish();
                    return;
                }
                return;
            case 1:
                int i3 = GiftAnimationActivity.defaultFlags;
                if (!giftAnimationActivity.isFinishing()) {
                    giftAnimationActivity.finish();
                    return;
                }
                return;
            case 2:
                int i4 = GiftAnimationActivity.defaultFlags;
                // No isFinishing guard here, so finish may be called on an activity that is
                // already finishing.
                giftAnimationActivity.finish();
                return;
            case 3:
                int i5 = GiftAnimationActivity.defaultFlags;
                giftAnimationActivity.finish();
                return;
            default:
                if (!giftAnimationActivity.isFinishing()) {
                    giftAnimationActivity.finish();
                    return;
                }
                return;
        }
    }
}

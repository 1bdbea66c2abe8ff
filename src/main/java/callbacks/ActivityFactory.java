/*
 * Serves as a Function0 factory that builds a loader bound to the gift animation activity. Mode 0
 * yields GiftAnimationLoader, mode 1 AnimationLoader, and any other mode GiftAnimationLoader2.
 * Each invoke constructs a new instance, so keeping a single loader is up to the caller.
 */
package callbacks;

import com.obdavio.qinghuan.gift.GiftAnimationActivity;

import kotlin.jvm.functions.Function0;

public final class ActivityFactory implements Function0 {
    public final GiftAnimationActivity activity;
    public final int mode;

    public ActivityFactory(GiftAnimationActivity giftAnimationActivity, int i) {
        this.mode = i;
        this.activity = giftAnimationActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.mode;
        GiftAnimationActivity giftAnimationActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = GiftAnimationActivity.defaultFlags;
                return new GiftAnimationLoader(giftAnimationActivity);
            case 1:
                int i3 = GiftAnimationActivity.defaultFlags;
                return new AnimationLoader(giftAnimationActivity);
            default:
                int i4 = GiftAnimationActivity.defaultFlags;
                return new GiftAnimationLoader2(giftAnimationActivity);
        }
    }
}

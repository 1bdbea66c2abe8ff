/*
 * Finishes a MagicalView animation in one of two ways. Mode 0 hands control to the view's g
 * method. Any other mode makes the same close decision as the MagicalView branch of
 * AnimationFinishListener, but it acts unconditionally, with no direction flag to check.
 */
package animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity;
import com.luck.picture.lib.magical.MagicalView;

import picker.ActivityState;
import picker.PickerHost;

public final class MagicalViewAnimationEndListener extends AnimatorListenerAdapter {
    /**
     * Zero selects the g call; every other value selects the close-or-finish path.
     */
    public final int mode;

    public final MagicalView view;

    public MagicalViewAnimationEndListener(MagicalView magicalView, int i) {
        super();
        this.mode = i;
        this.view = magicalView;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        int i = this.mode;
        MagicalView magicalView = this.view;
        switch (i) {
            case 0:
                int i2 = MagicalView.x;
                magicalView.g();
                break;
            default:
                SollatixCallback sollatixCallback = magicalView.w;
                // With no callback registered on the view nothing happens, so the preview stays
                // open.
                if (sollatixCallback != null) {
                    ActivityState activityState = ((PickerHost) sollatixCallback).state;
                    // Finishing the host needs three things: a standalone preview, a host that is
                    // one of the two selector activity types, and the state's own consent. Any
                    // other combination closes only the preview.
                    if (activityState.standalonePreview && ((activityState.getHostActivity() instanceof PictureSelectorSupporterActivity) || (activityState.getHostActivity() instanceof PictureSelectorTransparentActivity)) && activityState.shouldFinishHost()) {
                        activityState.finishHost();
                        break;
                    } else {
                        activityState.closePreview();
                        break;
                    }
                }
                break;
        }
    }
}

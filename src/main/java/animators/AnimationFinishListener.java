/*
 * One listener class carries four unrelated end-of-animation behaviours, chosen by kind, and the
 * mutable reverse flag means something different in each. For kind 0 it finishes a MagicalView
 * exit, deciding whether to finish the host activity or only close the preview. For kind 1 it
 * fades a view on a temporary hardware layer. For kind 2 it toggles fullscreen window flags on an
 * ActivityState's host. Any other kind drives a ShadowDrawables animation, where a cancel makes
 * the following end callback be ignored once.
 */
package animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity;
import com.luck.picture.lib.magical.MagicalView;

import h0.v0_2;

import java.util.WeakHashMap;

import effects.ViewEffects;

import picker.ActivityState;
import picker.PickerHost;

import z0.ShadowDrawables;

public final class AnimationFinishListener extends AnimatorListenerAdapter {
    /**
     * Selects the branch in every callback; 0, 1 and 2 come from the general constructor, 1 and 3
     * from the typed constructors, and every value other than 0, 1 or 2 reaches the
     * ShadowDrawables branch.
     */
    public final int kind;
    /**
     * Cast to a different type per kind, so a kind that does not match the object passed in fails
     * with ClassCastException in the callback.
     */
    public final Object target;
    /**
     * Kind 0 and 2 use it as a caller-supplied direction, kind 1 sets it when a layer was added
     * and must be removed, and kind 3 sets it on cancel to skip one end event.
     */
    public boolean reverse;

    public AnimationFinishListener(Object obj, boolean z, int i) {
        super();
        this.kind = i;
        this.target = obj;
        this.reverse = z;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationCancel(Animator animator) {
        // Only the ShadowDrawables kind reacts to cancellation; the others keep the adapter's
        // no-op.
        switch (this.kind) {
            case 3:
                // Android calls onAnimationEnd right after onAnimationCancel, so this flag lets
                // the end handler recognise and drop that cancel-driven end.
                this.reverse = true;
                return;
            default:
                super.onAnimationCancel(animator);
                return;
        }
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                MagicalView magicalView = (MagicalView) obj;
                // Clears the MagicalView's o flag, which the alpha updater sets to true on every
                // frame.
                magicalView.o = false;
                if (this.reverse) {
                    SollatixCallback sollatixCallback = magicalView.w;
                    if (sollatixCallback != null) {
                        ActivityState activityState = ((PickerHost) sollatixCallback).state;
                        // The host activity is finished only for a standalone preview hosted by
                        // one of the two picture selector activities whose state agrees it should
                        // finish; every other case just closes the preview.
                        if (activityState.standalonePreview && ((activityState.getHostActivity() instanceof PictureSelectorSupporterActivity) || (activityState.getHostActivity() instanceof PictureSelectorTransparentActivity)) && activityState.shouldFinishHost()) {
                            activityState.finishHost();
                            return;
                        } else {
                            activityState.closePreview();
                            return;
                        }
                    }
                    return;
                }
                return;
            case 1:
                View view = (View) obj;
                // Alpha is forced back to fully opaque whatever value the animation reached.
                ViewEffects.impl.setViewAlpha(view, 1.0f);
                if (this.reverse) {
                    // Undoes the hardware layer that onAnimationStart added, restoring layer type
                    // 0 (none) only when this listener was the one that changed it.
                    view.setLayerType(0, null);
                    return;
                }
                return;
            case 2:
                ActivityState activityState2 = (ActivityState) obj;
                activityState2.animating = false;
                // Window flag changes run only on API 28 and above and only while the state is
                // attached to a host, so a detached state just has animating cleared.
                if (Build.VERSION.SDK_INT >= 28 && activityState2.isAttached()) {
                    Window window = activityState2.requireHostActivity().getWindow();
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    if (this.reverse) {
                        // Sets FLAG_FULLSCREEN (1024) and then FLAG_LAYOUT_NO_LIMITS (512) so the
                        // window can draw edge to edge.
                        attributes.flags |= 1024;
                        screen.ScreenLayout.applyFullscreen(attributes);
                        window.setAttributes(attributes);
                        window.addFlags(512);
                        return;
                    }
                    // Masking with -1025, the bitwise complement of 1024, clears only the
                    // fullscreen bit and leaves all other flags as they were.
                    attributes.flags &= -1025;
                    window.setAttributes(attributes);
                    window.clearFlags(512);
                    return;
                }
                return;
            default:
                ShadowDrawables shadowDrawables = (ShadowDrawables) obj;
                if (this.reverse) {
                    // Resets the flag so that the next run, which is not cancelled, is handled
                    // normally.
                    this.reverse = false;
                    return;
                }
                // An exact 0.0 end value means the animation ran back to its start, so state
                // returns to 0 through setState; any other end value records state 2 and requests
                // a redraw of the host view.
                if (((Float) shadowDrawables.animator.getAnimatedValue()).floatValue() == 0.0f) {
                    shadowDrawables.animationState = 0;
                    shadowDrawables.setState(0);
                    return;
                } else {
                    shadowDrawables.animationState = 2;
                    shadowDrawables.hostView.invalidate();
                    return;
                }
        }
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationStart(Animator animator) {
        switch (this.kind) {
            case 1:
                View view = (View) this.target;
                WeakHashMap weakHashMap = v0_2.a;
                // A hardware layer is added only when the view has overlapping content and no
                // layer yet, which avoids per-frame redraw of overlapping children during the
                // fade; reverse records that the end handler must remove it.
                if (view.hasOverlappingRendering() && view.getLayerType() == 0) {
                    this.reverse = true;
                    view.setLayerType(2, null);
                }
                return;
            default:
                super.onAnimationStart(animator);
                return;
        }
    }

    /**
     * Kind 1 listener for a view alpha animation, with reverse starting false until
     * onAnimationStart decides whether to add a layer.
     */
    public AnimationFinishListener(View view) {
        super();
        this.kind = 1;
        this.reverse = false;
        this.target = view;
    }

    /**
     * Kind 3 listener, so this object falls into the default branch of onAnimationEnd and the case
     * 3 branch of onAnimationCancel.
     */
    public AnimationFinishListener(ShadowDrawables shadowDrawables) {
        super();
        this.kind = 3;
        this.target = shadowDrawables;
        this.reverse = false;
    }
}

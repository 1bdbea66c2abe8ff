/*
 * Drives per-frame updates of a MagicalView from a float ValueAnimator. Mode 0 feeds the animated
 * value, along with eight values stored on the view, into the view's i method. Any other mode
 * treats the value as an alpha. It marks the view's o flag and stores the alpha in field a. It
 * then applies the alpha to q and copies it onto the host's animated views.
 */
package animators;

import android.animation.ValueAnimator;
import android.view.View;

import picker.PickerHost;

import com.luck.picture.lib.magical.MagicalView;
import com.luck.picture.lib.widget.TitleBar;

import java.util.ArrayList;

public final class MagicalViewAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;

    public final MagicalView view;

    public MagicalViewAnimationUpdater(MagicalView magicalView, int i) {
        this.mode = i;
        this.view = magicalView;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        int i = this.mode;
        MagicalView magicalView = this.view;
        switch (i) {
            case 0:
                // The animator must produce Float values; the cast fails otherwise.
                float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                magicalView.i(false, floatValue, magicalView.c, magicalView.i, magicalView.b, magicalView.l, magicalView.e, magicalView.j, magicalView.d, magicalView.k);
                break;
            default:
                // Set on every frame and cleared again by AnimationFinishListener kind 0 when the
                // animation ends.
                magicalView.o = true;
                float floatValue2 = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                magicalView.a = floatValue2;
                magicalView.q.setAlpha(floatValue2);
                SollatixCallback sollatixCallback = magicalView.w;
                if (sollatixCallback != null) {
                    // Reads the stored alpha back so every animated view receives the same value
                    // as q on this frame.
                    float f = magicalView.a;
                    // The callback is cast to PickerHost, so any other SollatixCallback
                    // implementation fails here.
                    ArrayList arrayList = ((PickerHost) sollatixCallback).state.animatedViews;
                    for (int i2 = 0; i2 < arrayList.size(); i2++) {
                        // TitleBar entries keep their own opacity; every other entry is cast to
                        // View, so a non-View entry in the list throws ClassCastException.
                        if (!(arrayList.get(i2) instanceof TitleBar)) {
                            ((View) arrayList.get(i2)).setAlpha(f);
                        }
                    }
                    break;
                }
                break;
        }
    }
}

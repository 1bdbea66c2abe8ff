// Stands for the fast-scroller state of androidx.recyclerview (obfuscated name z0.ShadowDrawables):
// the show/hide animator, its state and the two drawables it fades on the host view.
package z0

import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.view.View

class ShadowDrawables(
    @JvmField val primaryDrawable: Drawable,
    @JvmField val secondaryDrawable: Drawable,
    @JvmField val hostView: View,
) {
    @JvmField
    val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    /** 0 hidden, 1 showing, 2 shown, 3 hiding. */
    @JvmField
    var state: Int = 0

    @JvmField
    var animationState: Int = 0

    private var shownState: Int = 0

    /** 0 hidden; any other value shown. */
    fun setState(value: Int) {
        shownState = value
        hostView.invalidate()
    }
}

/*
 * Applies each animation frame to a target chosen by kind. Kind 0 writes the progress into the
 * state of the BottomSheetBehavior's h and invalidates it. Kind 1 forwards to
 * AnimatedView.applyAnimationFrame through a weak reference, and kind 2 passes the value to the
 * TextInputLayout's s0. Other kinds set one alpha on both shadow drawables and redraw the host
 * view. All kinds except 1 require a Float animated value.
 */
package bottomsheet

import android.animation.ValueAnimator
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import constants.AnimatedView
import z0.ShadowDrawables
import java.lang.ref.WeakReference

private fun ValueAnimator.animatedFloat(): Float = animatedValue as Float

/**
 * Maps 0..1 to 0..255 with truncation: 0.5 gives 127.
 */
private fun ValueAnimator.fractionAlpha(): Int = (animatedFloat() * 255.0f).toInt()

/** Animator update listener shared by several targets; [kind] selects how [target] is updated. */
class ValueUpdateListener(
    val target: Any,
    val kind: Int,
) : ValueAnimator.AnimatorUpdateListener {
    // Holding the view weakly lets it be collected while animating; frames after that are skipped
    // by the null check in kind 1.
    constructor(view: AnimatedView) : this(WeakReference(view), 1)

    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            0 -> {
                val progress = animation.animatedFloat()
                val currentRadius = (target as BottomSheetBehavior<*>).h
                // A null h is skipped, and an unchanged progress causes no write or redraw.
                if (currentRadius != null && currentRadius.state.progress != progress) {
                    currentRadius.state.progress = progress
                    currentRadius.dirty = true
                    currentRadius.invalidateSelf()
                }
            }
            1 -> (target as WeakReference<AnimatedView>).get()?.let { AnimatedView.applyAnimationFrame(it, animation) }
            2 -> (target as TextInputLayout).s0.k(animation.animatedFloat())
            else -> {
                val alpha = animation.fractionAlpha()
                val shadow = target as ShadowDrawables
                shadow.primaryDrawable.alpha = alpha
                shadow.secondaryDrawable.alpha = alpha
                shadow.hostView.invalidate()
            }
        }
    }

}

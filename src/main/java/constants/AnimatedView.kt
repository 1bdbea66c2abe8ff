package constants

import android.animation.ValueAnimator

/** A view driven by an animator; a running task can be cancelled. */
interface AnimatedView {
    fun cancel(mayInterruptIfRunning: Boolean)

    fun onAnimationFrame(animation: ValueAnimator)

    companion object {
        /** Hands one animator frame to [view]. */
        fun applyAnimationFrame(view: AnimatedView, animation: ValueAnimator) = view.onAnimationFrame(animation)
    }
}

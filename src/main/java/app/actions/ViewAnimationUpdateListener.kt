/*
 * Applies each animation frame's value to a view chosen by kind: ripple progress, pull-to-refresh
 * offset, or content alpha. animatedValue is cast to Float, so every animator driving this
 * listener must produce float values.
 */
package app.actions

import android.animation.ValueAnimator
import app.animation.AnimatedViewHolder
import com.obdavio.qinghuan.match.SpeedMatchRippleView
import com.obdavio.qinghuan.ui.PullToRefreshScrollView

class ViewAnimationUpdateListener(private val target: Any, private val kind: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (kind) {
            0 -> {
                val view = target as SpeedMatchRippleView
                view.progress = animator.animatedValue as Float
                view.invalidate()
            }
            1 -> {
                val view = target as PullToRefreshScrollView
                val y = animator.animatedValue as Float
                // The pull distance and the content's vertical shift take the same value, keeping
                // the drawn pull state and the content in step.
                view.pullDistance = y
                view.contentView?.translationY = y
                view.invalidate()
            }
            else -> (target as AnimatedViewHolder).contentView.alpha = animator.animatedValue as Float
        }
    }
}

/*
 * A single animator listener that switches on kind and casts target to the type that kind expects,
 * so a kind paired with the wrong target throws ClassCastException. For kind 1, cancel and end
 * both clear two fields on an ActionBarOverlayLayout through LibraryFields. For kind 0, end clears
 * currentAnimator on a HideBottomViewOnScrollBehavior. Kind 3 tints each ItemList entry at start
 * and restores its tint list at end. Kind 2 finishes an AnimatedDismisser, and kind 4 invokes its
 * target.
 */
package ui.animation

/** Animator listener whose callbacks act on [target] according to [kind]. */
class AnimatorCallback(
    val target: Any,
    val kind: Int,
) : android.animation.AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: android.animation.Animator) {
        when (kind) {
            1 -> {
                val host = target as androidx.appcompat.widget.ActionBarOverlayLayout
                app.wrapper.LibraryFields.set(host, "mCurrentActionBarTopAnimator", null)
                app.wrapper.LibraryFields.set(host, "mAnimatingForFling", false)
            }
            else -> super.onAnimationCancel(animation)
        }
    }

    override fun onAnimationEnd(animation: android.animation.Animator) {
        when (kind) {
            0 -> {
                val host = target as com.google.android.material.behavior.HideBottomViewOnScrollBehavior<*>
                app.wrapper.LibraryFields.set(host, "currentAnimator", null)
            }
            1 -> {
                val host = target as androidx.appcompat.widget.ActionBarOverlayLayout
                app.wrapper.LibraryFields.set(host, "mCurrentActionBarTopAnimator", null)
                app.wrapper.LibraryFields.set(host, "mAnimatingForFling", false)
            }
            2 -> {
                val host = target as dismiss.AnimatedDismisser
                host.finishAnimation()
                // Detaching after finishing stops later runs of the same animator from calling
                // finishAnimation again.
                animation.removeListener(this)
            }
            3 -> {
                val host = target as itemlist.ItemList
                // Iterating over a copy keeps the loop stable if items changes during the tint
                // calls.
                for (child in ArrayList(host.items)) {
                    (child as tinting.TintHolder).source.tintList?.let { drawables.TintUtils.setTintList(host, it) }
                }
            }
            4 -> (target as androidx.activity.e_2).invoke()
            else -> {
                val host = target as panel.AnimatedPanel
                host.resetState()
                // Every end resets the panel and starts its animator again, so this listener keeps
                // restarting it.
                host.animator.start()
            }
        }
    }

    override fun onAnimationStart(animation: android.animation.Animator) {
        when (kind) {
            3 -> {
                val host = target as itemlist.ItemList
                for (child in ArrayList(host.items)) {
                    val holder = child as tinting.TintHolder
                    holder.source.tintList?.let { tint ->
                        drawables.TintUtils.setTint(host, tint.getColorForState(holder.source.tintState, tint.defaultColor))
                    }
                }
            }
            else -> super.onAnimationStart(animation)
        }
    }
}

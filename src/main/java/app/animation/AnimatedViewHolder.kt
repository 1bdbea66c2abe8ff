package app.animation

import android.view.View

/** A holder whose content view is faded by ViewAnimationUpdateListener (its alpha kinds). */
interface AnimatedViewHolder {
    val contentView: View
}

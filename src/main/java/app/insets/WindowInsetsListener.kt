package app.insets

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Pads a scrolling container by the system bars and the keyboard, so its content stays clear of
 * them while the window draws edge to edge. The view's own padding from the layout is kept as the
 * base. kind only tells the callers' screens apart.
 */
class WindowInsetsListener(val kind: Int) : OnApplyWindowInsetsListener {
    private var base: IntArray? = null

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val start = base ?: intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
            .also { base = it }
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        view.setPadding(start[0] + bars.left, start[1] + bars.top, start[2] + bars.right, start[3] + bars.bottom)
        return insets
    }
}

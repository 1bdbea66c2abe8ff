package binding

import android.view.View
import android.view.ViewGroup

/**
 * Finds a required child view of a freshly inflated layout, searching below each direct child
 * (the root itself is not matched); null when the layout lacks it.
 */
object ViewFinder {
    @JvmStatic
    fun <T : View> findChildView(root: View, id: Int): T? {
        if (root !is ViewGroup) return null
        for (i in 0 until root.childCount) {
            val found = root.getChildAt(i).findViewById<T>(id)
            if (found != null) return found
        }
        return null
    }
}

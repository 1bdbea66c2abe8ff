package views

import android.view.View
import android.view.ViewGroup

/** Looks a view up among the children of a layout root (the root itself is not matched). */
object ViewFinder {
    @JvmStatic
    fun findChildViewById(root: View, id: Int): View? {
        if (root !is ViewGroup) return null
        for (index in 0 until root.childCount) {
            val found = root.getChildAt(index).findViewById<View>(id)
            if (found != null) return found
        }
        return null
    }

    @JvmStatic
    fun findChildView(root: View, id: Int): View? = findChildViewById(root, id)
}

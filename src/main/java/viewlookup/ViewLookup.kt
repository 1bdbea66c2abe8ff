package viewlookup

import android.view.View
import android.view.ViewGroup

/** Finds a bound view below root by id, searching each direct child's subtree in order. */
object ViewLookup {
    @JvmStatic
    fun findChild(root: View, id: Int): View? {
        if (root !is ViewGroup) return null
        for (index in 0 until root.childCount) {
            root.getChildAt(index).findViewById<View>(id)?.let { return it }
        }
        return null
    }
}

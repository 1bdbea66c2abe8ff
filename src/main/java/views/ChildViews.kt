package views

import android.view.View

/** Finds a required child of an inflated layout root. */
object ChildViews {
    @JvmStatic
    fun find(root: View, id: Int): View? = ViewFinder.findChildViewById(root, id)
}

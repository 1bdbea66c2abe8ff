package viewutil

import android.view.View

/** Child view lookup for the hand-written bindings. */
object ViewFinder {
    @JvmStatic
    fun find(root: View, id: Int): View? = views.ViewFinder.findChildViewById(root, id)
}

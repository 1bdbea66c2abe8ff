package binding

import android.view.View
import androidx.viewbinding.ViewBindings

/** Finds a required child view of a freshly inflated layout; null when the layout lacks it. */
object ViewFinder {
    @JvmStatic
    fun <T : View> findChildView(root: View, id: Int): T? = ViewBindings.findChildViewById(root, id)
}

// Stands for androidx.core.view.ViewCompat (obfuscated name h0.v0_2); hands on to the real class.
package h0

import android.view.View
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import java.util.WeakHashMap

object v0_2 {
    /** ViewCompat's map of view property animators; callers only load it. */
    @JvmField
    val a: WeakHashMap<View, Any> = WeakHashMap()

    /** performReceiveContent: returns the part of the payload the view did not consume. */
    @JvmStatic
    fun g(view: View, payload: ContentInfoCompat): ContentInfoCompat? = ViewCompat.performReceiveContent(view, payload)
}

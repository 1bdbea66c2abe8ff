package viewcompat

import android.view.View
import java.util.WeakHashMap

/** ViewCompat's per-view state; hands on to h0.v0_2. */
object ViewState {
    @JvmField
    val registry: WeakHashMap<View, Any> = h0.v0_2.a
}

// Obfuscated name of androidx.core's ViewCompat insets helpers (R8): hands on to ViewCompat.
package viewcompat

import android.view.View
import androidx.core.view.ViewCompat

object ViewInsetsCompat {
    @JvmStatic
    fun requestApplyInsets(view: View) = ViewCompat.requestApplyInsets(view)
}

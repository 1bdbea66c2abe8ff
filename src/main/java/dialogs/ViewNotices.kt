package dialogs

import android.view.View
import com.google.android.material.snackbar.Snackbar

/** A short notice shown at the bottom of the screen that holds [view]. */
object ViewNotices {
    @JvmStatic
    fun show(view: View, message: String) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }
}

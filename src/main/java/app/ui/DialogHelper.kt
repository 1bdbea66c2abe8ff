package app.ui

import android.app.Activity
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog

/** Shows the plain message dialogs of a screen; none is shown once the screen is closing. */
class DialogHelper(private val activity: Activity) {
    fun showMessage(title: String, message: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        StyledDialog(
            activity,
            DialogSpec(title, message, null, null, -1, null, "知道了", null, null, null, true, true, null),
        ).show()
    }
}

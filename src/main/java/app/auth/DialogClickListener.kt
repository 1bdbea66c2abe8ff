package app.auth

import android.view.View
import app.callback3.ConsentDialog

/**
 * Buttons of the privacy consent dialog. Action 0 (agree) closes the dialog and runs its agree
 * callback; any other action (decline) closes it and runs the decline callback it holds.
 */
class DialogClickListener(val dialog: ConsentDialog, val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
        when (action) {
            0 -> dialog.callback()
            else -> {
                @Suppress("UNCHECKED_CAST")
                (dialog.secondary as? () -> Unit)?.invoke()
            }
        }
    }
}

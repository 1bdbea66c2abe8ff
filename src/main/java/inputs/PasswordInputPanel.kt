package inputs

import android.widget.EditText

/** A password input with a show/hide button; [refresh] redraws the button after a toggle. */
abstract class PasswordInputPanel {
    @JvmField
    var passwordInput: EditText? = null

    abstract fun refresh()
}

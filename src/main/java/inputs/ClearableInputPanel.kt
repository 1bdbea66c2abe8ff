package inputs

import android.widget.EditText

/** An input with a clear button: the button empties [input], then [refresh] redraws the button. */
abstract class ClearableInputPanel {
    @JvmField
    var input: EditText? = null

    abstract fun refresh()
}

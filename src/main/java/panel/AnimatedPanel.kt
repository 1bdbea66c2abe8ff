package panel

import android.widget.AutoCompleteTextView

/** A dropdown panel over [autoCompleteView] that animates its icon as the popup opens and closes. */
interface AnimatedPanel {
    val autoCompleteView: AutoCompleteTextView

    /** The popup state last shown by the icon. */
    var popupShowing: Boolean

    fun updateIcon(popupShowing: Boolean)
}

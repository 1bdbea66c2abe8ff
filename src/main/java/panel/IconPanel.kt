package panel

/** A panel whose end icon shows whether its popup is open. */
interface IconPanel {
    fun updateIcon(popupShowing: Boolean)
}

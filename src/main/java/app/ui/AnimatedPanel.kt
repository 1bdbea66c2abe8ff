package app.ui

/**
 * A dropdown panel that a tap on its field opens or closes. [tapArmed] and [lastTapTime] record the
 * last tap, so a tap within 300 ms of it is taken as part of the same gesture.
 */
interface AnimatedPanel {
    var lastTapTime: Long
    var tapArmed: Boolean

    fun togglePanel()
}

package inputs

/** A dropdown panel that opens or closes when its field is clicked. */
interface AnimatedPanel {
    fun handleClick()
}

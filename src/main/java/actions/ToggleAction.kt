package actions

/**
 * A switch row's click: hands the opposite of the value shown at render time to the handler.
 * kind tells the row kinds apart (2 = a notification switch).
 */
class ToggleAction(
    private val handler: (Any?) -> Unit,
    private val current: Boolean,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        handler(!current)
    }
}

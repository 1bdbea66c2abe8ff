package shared

/** A callback whose result is not needed (kind 9: the main screen's realtime connection refresh). */
class SharedCallback(private val kind: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) = Unit
}

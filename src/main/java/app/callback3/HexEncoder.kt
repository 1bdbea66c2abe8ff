package app.callback3

/** A request callback whose result is not needed (read receipts, sequence marks): it is dropped. */
class HexEncoder(private val kind: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {}
}

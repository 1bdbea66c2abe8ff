package listeners

/** Receives coded events with their payload. */
interface ItemClickListener {
    fun onEvent(code: Int, payload: Any?)
}

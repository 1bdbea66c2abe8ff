package events

/** A source of key events over a selection; invalidated when dispatching fails. */
interface EventSource {
    fun dispatchEvent(keyCode: Int, first: Int, last: Int, selection: Any?)

    fun invalidate()

    companion object {
        fun dispatchEvent(source: EventSource, keyCode: Int, first: Int, last: Int, selection: Any?) =
            source.dispatchEvent(keyCode, first, last, selection)
    }
}

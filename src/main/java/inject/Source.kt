package inject

/** Dispatches a key event over a selection. */
interface Source {
    fun dispatch(selection: Any?, keyCode: Int, first: Int, last: Int)
}

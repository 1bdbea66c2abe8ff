package state

/**
 * Maps a view state code (1 removed, 2 visible, 3 gone, 4 invisible, as ViewTextUtils'
 * toVisibilityCode and computeViewState produce them) to the ordinal of that state, 0 to 3;
 * any other code gives -1.
 */
object StateOrdinals {
    @JvmStatic
    fun ordinalOf(state: Int): Int = if (state in 1..4) state - 1 else -1
}

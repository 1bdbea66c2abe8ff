package widget

/** Creates the item a click produces. */
interface ItemClickListener {
    fun create(): Any
}

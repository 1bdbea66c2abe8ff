package work

/** A step that can be finished. */
interface Step {
    fun finish()
}

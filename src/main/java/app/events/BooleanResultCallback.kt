package app.events

/** Receives a yes/no outcome. */
fun interface BooleanResultCallback {
    fun invoke(result: Boolean)
}

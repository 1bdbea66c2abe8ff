package app.coroutine

/** A handle on scheduled work; [f] withdraws that work. */
fun interface q0_2 {
    fun f()
}

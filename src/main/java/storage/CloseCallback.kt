package storage

/** Runs once when a cache database session is closed for good. */
fun interface CloseCallback {
    fun invoke()
}

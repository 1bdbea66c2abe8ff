package app.coroutine

/** Work that can be cancelled with an optional cause (ReferenceAdapter kind 0). */
fun interface CancellableTask {
    fun cancel(cause: Throwable?)
}

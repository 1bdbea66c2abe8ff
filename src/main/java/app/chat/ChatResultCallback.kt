package app.chat

/** Receives the outcome of a chat background job (e.g. saving a chat image): success carries no value. */
fun interface ChatResultCallback {
    fun onResult(result: Result<Unit>)

    operator fun invoke(result: Result<Unit>) = onResult(result)
}

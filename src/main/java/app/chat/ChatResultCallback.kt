package app.chat

/**
 * Callback of a chat job that only succeeds or fails (saving a sticker or image); the job's
 * worker hands it the outcome on the main thread.
 */
interface ChatResultCallback : (Result<Unit>) -> Unit {
    fun onResult(result: Result<Unit>) = invoke(result)
}

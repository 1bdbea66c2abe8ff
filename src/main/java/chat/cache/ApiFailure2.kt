package chat.cache

/**
 * Outcome of one chat history sync: [Success] with the cached snapshot, or [Failure2] with a
 * message for the user and whatever snapshot the cache still had.
 */
sealed class ApiFailure2

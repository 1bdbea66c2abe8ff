package chat.cache

/**
 * Outcome of one chat history sync: [Success] with the cached snapshot, or [Failure2] with a
 * message for the user and whatever snapshot the cache still had.
 */
sealed class HistoryResult

/** The same outcome under the name the Kotlin callers use. */
typealias ApiFailure2 = HistoryResult

/*
 * Successful sync result: a cached snapshot plus the newest server message id.
 */
package chat.cache

internal data class Success(
    val snapshot: CachedChatSnapshot,
    val newestServerMessageId: String?,
) : ApiFailure2()

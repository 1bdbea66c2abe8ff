/*
 * Immutable pairing of a list of conversation summaries with the timestamp at which they were
 * loaded.
 */
package chat.cache

data class CachedConversationListSnapshot(
    val conversations: List<ConversationSummaryDto>,
    val loadedAt: Long,
)

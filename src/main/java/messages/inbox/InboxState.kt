/*
 * Immutable inbox state holding the set of hidden conversation ids.
 */
package messages.inbox

data class MessageInboxState(
    val hiddenConversationIds: Set<String>,
)

package app.chat

/**
 * Kinds of chat message. The declaration order is the order ChatActivity's bubble builder and
 * describeMessage branch on (ordinal 0 text … 4 call).
 */
enum class MessageType {
    TEXT,
    IMAGE,
    VOICE,
    GIFT,
    CALL,
}

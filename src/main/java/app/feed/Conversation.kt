package app.feed

/**
 * Equality covers all seven fields, so changing any flag gives an unequal value.
 */
data class Conversation(
    val person: Contact,
    val copy: String,
    val time: String,
    val initialUnread: Int,
    val remarkName: String,
    val muted: Boolean,
    val pinned: Boolean,
)

/*
 * Holds one conversation's contact, copy, time label, initial unread count, remark name, mute flag
 * and pin flag.
 */
package app.feed

data class Conversation(
    @JvmField val person: Contact,
    val copy: String,
    val time: String,
    val initialUnread: Int,
    @JvmField val remarkName: String,
    @JvmField val muted: Boolean,
    @JvmField val pinned: Boolean,
)

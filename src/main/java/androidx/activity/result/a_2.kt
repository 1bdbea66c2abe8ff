/*
 * Rebuilds Conversation and ChatSession objects from a Parcel: createFromParcel and newArray
 * switch on kind, and the private readers take the fields one at a time in a fixed order. A Parcel
 * carries no field names, so that order must match the writer field for field, and one shifted
 * read corrupts every field after it. Any kind other than 18 or 19 throws IllegalStateException.
 */
package androidx.activity.result

import android.os.Parcel
import android.os.Parcelable
import app.model.ChatSession
import app.model.Conversation

/**
 * Parcel creator shared by the media models; [kind] picks the class: 18 makes a [Conversation],
 * 19 a [ChatSession]. Each is read in the order its writeToParcel writes.
 */
@Suppress("UNCHECKED_CAST")
class a_2<T>(private val kind: Int) : Parcelable.Creator<T> {
    /**
     * The unchecked cast to T holds only when the creator's type argument matches its kind, as in
     * a_2<Conversation>(18).
     */
    override fun createFromParcel(parcel: Parcel): T = when (kind) {
        18 -> readConversation(parcel)
        19 -> readSession(parcel)
        else -> error("No parcelable of kind $kind")
    } as T

    /**
     * The array holds size slots, all of them null.
     */
    override fun newArray(size: Int): Array<T?> = when (kind) {
        18 -> arrayOfNulls<Conversation>(size)
        19 -> arrayOfNulls<ChatSession>(size)
        else -> error("No parcelable of kind $kind")
    } as Array<T?>

    private fun readConversation(parcel: Parcel): Conversation {
        val item = Conversation()
        item.id = parcel.readLong()
        item.remoteId = parcel.readString()
        item.remoteKey = parcel.readString()
        item.alias = parcel.readString()
        item.name = parcel.readString()
        item.displayName = parcel.readString()
        item.customTitle = parcel.readString()
        item.summary = parcel.readString()
        item.nickname = parcel.readString()
        item.lastActive = parcel.readLong()
        // Booleans are written as one byte each, and any nonzero byte reads as true.
        item.pinned = parcel.readByte().toInt() != 0
        item.hasName = parcel.readByte().toInt() != 0
        item.unread = parcel.readInt()
        item.count = parcel.readInt()
        item.preview = parcel.readString()
        item.kind = parcel.readInt()
        item.starred = parcel.readByte().toInt() != 0
        item.named = parcel.readByte().toInt() != 0
        item.flagA = parcel.readInt()
        item.flagB = parcel.readInt()
        item.flagC = parcel.readInt()
        item.flagD = parcel.readInt()
        item.flagE = parcel.readInt()
        item.flagF = parcel.readInt()
        // A float sits among the ints and longs here, so its position has to match the writer's
        // exactly.
        item.scale = parcel.readFloat()
        item.stamp = parcel.readLong()
        item.muted = parcel.readByte().toInt() != 0
        item.extraA = parcel.readString()
        item.extraB = parcel.readString()
        item.startTime = parcel.readLong()
        item.endTime = parcel.readLong()
        item.extraC = parcel.readString()
        item.visible = parcel.readByte().toInt() != 0
        item.archived = parcel.readByte().toInt() != 0
        item.overridden = parcel.readByte().toInt() != 0
        return item
    }

    private fun readSession(parcel: Parcel): ChatSession {
        // The session starts from ChatSession(0), and each field that follows is then overwritten
        // from the parcel.
        val session = ChatSession(0)
        session.startedAt = parcel.readLong()
        session.title = parcel.readString()
        session.subtitle = parcel.readString()
        session.note = parcel.readString()
        session.count = parcel.readInt()
        session.active = parcel.readByte().toInt() != 0
        // Each list element is decoded by Conversation.CREATOR in the order above.
        // createTypedArrayList gives null when a null list was written.
        session.items = parcel.createTypedArrayList(Conversation.CREATOR)
        session.page = parcel.readInt()
        session.locked = parcel.readByte().toInt() != 0
        return session
    }
}

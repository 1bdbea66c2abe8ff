package e0

import app.model.Conversation

/** Orders scanned media: kind 1 puts the newest (largest endTime, the file's time in seconds) first. */
class MediaComparator(private val kind: Int) : Comparator<Conversation> {
    override fun compare(first: Conversation, second: Conversation): Int = second.endTime.compareTo(first.endTime)
}

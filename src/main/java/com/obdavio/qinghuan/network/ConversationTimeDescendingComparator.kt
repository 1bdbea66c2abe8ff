package com.obdavio.qinghuan.network

import java.util.Comparator

/**
 * Orders conversations by last activity time from newest to oldest.
 */
internal class ConversationTimeDescendingComparator<T>(
    private val baseComparator: Comparator<RemoteConversation>
) : Comparator<RemoteConversation> {
    override fun compare(a: RemoteConversation, b: RemoteConversation): Int {
        // The base comparator decides first; time only breaks its ties.
        val byPinned = baseComparator.compare(a, b)
        if (byPinned != 0) return byPinned
        // Swapped arguments give newest first, e.g. 200 before 100.
        return compareValues(b.lastTimeSeconds, a.lastTimeSeconds)
    }
}

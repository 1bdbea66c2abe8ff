package com.obdavio.qinghuan.network

import java.util.Comparator

/**
 * Breaks remaining ties by person id, largest first; ids that are not numbers
 * count as 0.
 */
internal class ConversationPersonIdDescendingComparator<T>(
    private val baseComparator: Comparator<RemoteConversation>
) : Comparator<RemoteConversation> {
    override fun compare(a: RemoteConversation, b: RemoteConversation): Int {
        val byTime = baseComparator.compare(a, b)
        if (byTime != 0) return byTime
        // Non-numeric ids become 0, so they sort after positive ids and tie with each other and
        // "0".
        val aId = a.person.id.toLongOrNull() ?: 0L
        val bId = b.person.id.toLongOrNull() ?: 0L
        return compareValues(bId, aId)
    }
}

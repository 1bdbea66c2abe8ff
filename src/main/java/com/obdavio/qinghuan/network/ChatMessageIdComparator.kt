package com.obdavio.qinghuan.network

import java.util.Comparator

/**
 * Breaks created-at ties by message id; ids that are not numbers sort last.
 */
internal class ChatMessageIdComparator<T>(
    private val baseComparator: Comparator<RemoteChatMessage>
) : Comparator<RemoteChatMessage> {
    override fun compare(a: RemoteChatMessage, b: RemoteChatMessage): Int {
        // Time decides first; ids compare as numbers, so "9" sorts before "10", unlike string
        // order.
        val byTime = baseComparator.compare(a, b)
        if (byTime != 0) return byTime
        val aId = a.id.toLongOrNull() ?: Long.MAX_VALUE
        val bId = b.id.toLongOrNull() ?: Long.MAX_VALUE
        return compareValues(aId, bId)
    }
}

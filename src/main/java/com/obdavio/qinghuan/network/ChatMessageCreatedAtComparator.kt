/*
 * Orders chat messages by creation seconds, oldest first; ChatMessageIdComparator wraps it to
 * settle ties.
 */
package com.obdavio.qinghuan.network

import java.util.Comparator

internal class ChatMessageCreatedAtComparator<T> : Comparator<RemoteChatMessage> {
    override fun compare(a: RemoteChatMessage, b: RemoteChatMessage): Int {
        return compareValues(a.createdAtSeconds, b.createdAtSeconds)
    }
}

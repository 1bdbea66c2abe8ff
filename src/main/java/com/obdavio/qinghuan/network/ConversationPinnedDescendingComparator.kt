/*
 * Base stage that ConversationTimeDescendingComparator wraps, so pinning is checked before time.
 */
package com.obdavio.qinghuan.network

import java.util.Comparator

/**
 * Orders pinned conversations before unpinned ones.
 */
internal class ConversationPinnedDescendingComparator<T> : Comparator<RemoteConversation> {
    override fun compare(a: RemoteConversation, b: RemoteConversation): Int {
        // Swapped arguments put true first.
        return compareValues(b.pinned, a.pinned)
    }
}

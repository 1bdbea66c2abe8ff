package com.obdavio.qinghuan.network

import java.util.Comparator

/**
 * Uses the gift id only as the stable fallback for equal weights.
 */
internal class GiftIdComparator<T>(
    private val baseComparator: Comparator<RemoteGift>
) : Comparator<RemoteGift> {
    override fun compare(a: RemoteGift, b: RemoteGift): Int {
        val byWeight = baseComparator.compare(a, b)
        if (byWeight != 0) return byWeight
        // Non-numeric ids become Long.MAX_VALUE, so they sort after numeric ids within equal
        // weights.
        val aId = a.id.toLongOrNull() ?: Long.MAX_VALUE
        val bId = b.id.toLongOrNull() ?: Long.MAX_VALUE
        return compareValues(aId, bId)
    }
}

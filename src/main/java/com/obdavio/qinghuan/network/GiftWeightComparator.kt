/*
 * Orders gifts by ascending weight; GiftIdComparator wraps it to settle ties.
 */
package com.obdavio.qinghuan.network

import java.util.Comparator

internal class GiftWeightComparator<T> : Comparator<RemoteGift> {
    override fun compare(a: RemoteGift, b: RemoteGift): Int {
        // A null weight throws IllegalArgumentException.
        val aWeight = requireNotNull(a.weight)
        val bWeight = requireNotNull(b.weight)
        return compareValues(aWeight, bWeight)
    }
}

/*
 * Orders recharge plans by price ascending; equal prices compare as equal.
 */
package com.obdavio.qinghuan.network

import java.util.Comparator

internal class RechargePriceComparator<T> : Comparator<RechargePlan> {
    override fun compare(a: RechargePlan, b: RechargePlan): Int {
        return compareValues(a.price, b.price)
    }
}

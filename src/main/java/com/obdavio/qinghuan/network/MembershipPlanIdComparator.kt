/*
 * Orders membership plans by the wrapped comparator first, then by numeric id ascending.
 */
package com.obdavio.qinghuan.network

import java.util.Comparator

internal class MembershipPlanIdComparator<T>(
    private val baseComparator: Comparator<RemoteMembershipPlan>
) : Comparator<RemoteMembershipPlan> {
    override fun compare(a: RemoteMembershipPlan, b: RemoteMembershipPlan): Int {
        val byPrice = baseComparator.compare(a, b)
        if (byPrice != 0) return byPrice
        // Non-numeric ids become Long.MAX_VALUE, so they sort last and tie with each other.
        val aId = a.id.toLongOrNull() ?: Long.MAX_VALUE
        val bId = b.id.toLongOrNull() ?: Long.MAX_VALUE
        return compareValues(aId, bId)
    }
}

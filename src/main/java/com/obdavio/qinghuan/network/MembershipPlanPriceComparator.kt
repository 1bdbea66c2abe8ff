/*
 * Orders membership plans by price ascending; MembershipPlanIdComparator wraps it to break price
 * ties.
 */
package com.obdavio.qinghuan.network

import java.util.Comparator

internal class MembershipPlanPriceComparator<T> : Comparator<RemoteMembershipPlan> {
    override fun compare(a: RemoteMembershipPlan, b: RemoteMembershipPlan): Int {
        return compareValues(a.price, b.price)
    }
}

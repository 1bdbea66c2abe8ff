/*
 * Orders intimacy levels by their level value ascending, lowest first.
 */
package com.obdavio.qinghuan.network

import java.util.Comparator

internal class RelationshipLevelComparator<T> : Comparator<RemoteIntimacyLevel> {
    override fun compare(a: RemoteIntimacyLevel, b: RemoteIntimacyLevel): Int =
        compareValues(a.level, b.level)
}

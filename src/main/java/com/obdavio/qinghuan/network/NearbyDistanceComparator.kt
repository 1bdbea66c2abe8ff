/*
 * Orders nearby people by distance in meters, nearest first, with no tie-breaking.
 */
package com.obdavio.qinghuan.network

import java.util.Comparator

internal class NearbyDistanceComparator<T> : Comparator<RemoteNearbyPerson> {
    override fun compare(a: RemoteNearbyPerson, b: RemoteNearbyPerson): Int {
        return compareValues(a.distanceMeters, b.distanceMeters)
    }
}

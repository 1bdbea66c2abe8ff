/*
 * One page of nearby-person entries with paging counts, optional TTL and precision values, and a
 * location-sharing flag.
 */
package com.obdavio.qinghuan.network

data class NearbyPage(val entries: List<RemoteNearbyPerson>, val total: Int, val currentPage: Int, val lastPage: Int, val locationTtlSeconds: Int?, val onlineTtlSeconds: Int?, val distancePrecisionMeters: Int?, val locationShared: Boolean)

/*
 * Wraps a RemotePerson with an integer distanceMeters and a separate display label.
 */
package com.obdavio.qinghuan.network

data class RemoteNearbyPerson(val person: RemotePerson, val distanceMeters: Int, val distanceLabel: String)

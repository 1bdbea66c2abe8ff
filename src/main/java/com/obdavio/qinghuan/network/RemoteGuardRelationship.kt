/*
 * Pairs a RemoteGuardPeer with guardedDays, intimacyValue, a numeric level and its levelName, plus
 * createdAtSeconds held as a Long.
 */
package com.obdavio.qinghuan.network

data class RemoteGuardRelationship(
    val id: String,
    val person: RemoteGuardPeer,
    val guardedDays: Int,
    val intimacyValue: Double,
    val level: Int,
    val levelName: String,
    val createdAtSeconds: Long
)

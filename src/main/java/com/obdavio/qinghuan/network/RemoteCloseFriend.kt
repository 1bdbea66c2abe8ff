/*
 * Pairs a person with an intimacy value, a numeric level, its name and a time label.
 */
package com.obdavio.qinghuan.network

data class RemoteCloseFriend(
    val person: RemotePerson,
    val intimacyValue: Double,
    val level: Int,
    val levelName: String,
    val timeLabel: String
)

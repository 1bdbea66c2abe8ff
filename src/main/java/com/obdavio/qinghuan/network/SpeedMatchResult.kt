/*
 * Immutable pairing of a RemotePerson with an integer onlineCount; data class equality compares
 * both.
 */
package com.obdavio.qinghuan.network

data class SpeedMatchResult(
    val person: RemotePerson,
    val onlineCount: Int
)

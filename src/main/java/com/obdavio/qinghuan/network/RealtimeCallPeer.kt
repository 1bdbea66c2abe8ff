/*
 * Holds a call peer's id, nickname and avatar URL as non-null strings.
 */
package com.obdavio.qinghuan.network

data class RealtimeCallPeer(
    val id: String,
    val nickname: String,
    val avatarUrl: String
)

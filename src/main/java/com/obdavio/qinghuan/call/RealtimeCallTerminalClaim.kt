/*
 * Immutable record tying a room, action and request id to a claim time in milliseconds.
 */
package com.obdavio.qinghuan.call

data class RealtimeCallTerminalClaim(
    val roomId: String,
    val action: String,
    val requestId: String,
    val claimedAtMillis: Long
)

/*
 * Immutable record of a call's owner, room, peer, direction, last server state and timestamps,
 * with an optional terminal claim.
 */
package com.obdavio.qinghuan.call

data class RealtimeCallRecoveryDescriptor(
    val schemaVersion: Int,
    val ownerUserId: Long,
    val roomId: String,
    val peerUserId: String,
    val mode: String,
    val direction: String,
    val lastServerState: String,
    val createdAtSeconds: Long,
    val updatedAtMillis: Long,
    val terminalClaim: RealtimeCallTerminalClaim?
)

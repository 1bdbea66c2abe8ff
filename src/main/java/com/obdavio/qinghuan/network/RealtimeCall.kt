/*
 * Immutable value holding one call's participants, an optional peer profile, mode and state
 * strings, lifecycle flags, second-based timestamps and billing counters; data-class equality
 * compares every field.
 */
package com.obdavio.qinghuan.network

/**
 * The last three parameters default to an empty string, empty string and zero, so callers may omit
 * them.
 */
data class RealtimeCall(
    val roomId: String,
    val callerUserId: String,
    val calleeUserId: String,
    val peerUserId: String,
    val peer: RealtimeCallPeer?,
    val mode: String,
    val state: String,
    val accepted: Boolean,
    val connected: Boolean,
    val ended: Boolean,
    val createdAtSeconds: Long,
    val acceptedAtSeconds: Long,
    val connectedAtSeconds: Long,
    val endedAtSeconds: Long,
    val activeSeconds: Int,
    val billedMinutes: Int,
    val endReason: String = "",
    val balanceOwner: String = "",
    val pricePerMinute: Double = 0.0
)

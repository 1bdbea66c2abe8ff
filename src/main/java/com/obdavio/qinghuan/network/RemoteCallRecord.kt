/*
 * Holds a call's id, optional peer, direction, mode and state, second-based timestamps, billed
 * minutes and viewer charge.
 */
package com.obdavio.qinghuan.network

data class RemoteCallRecord(val id: String, val peer: RemoteCallPeer?, val direction: String, val mode: String, val state: String, val createdAtSeconds: Long, val connectedAtSeconds: Long, val endedAtSeconds: Long, val durationSeconds: Int, val billedMinutes: Int, val viewerPricePerMinute: Double, val viewerCharge: Double)

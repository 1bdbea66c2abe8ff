/*
 * Wraps a RealtimeCall that may be null, so "no pending call" is representable.
 */
package com.obdavio.qinghuan.network

data class PendingRealtimeCall(
    val call: RealtimeCall?,
)

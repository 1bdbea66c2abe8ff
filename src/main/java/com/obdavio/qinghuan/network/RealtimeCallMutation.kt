/*
 * Pairs a request id and an already-processed flag with the resulting call snapshot.
 */
package com.obdavio.qinghuan.network

data class RealtimeCallMutation(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val call: RealtimeCall
)

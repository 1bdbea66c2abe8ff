/*
 * Immutable send result; both flower amounts are nullable Doubles, so callers must handle null.
 */
package com.obdavio.qinghuan.network

data class TextSendResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val chargedFlowers: Double?,
    val remainingFlowers: Double?,
    val message: RemoteChatMessage
)

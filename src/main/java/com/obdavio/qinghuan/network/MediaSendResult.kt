/*
 * Groups a request id, processed flag, flower charge, remaining balance and chat message.
 */
package com.obdavio.qinghuan.network

data class MediaSendResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val chargedFlowers: Double,
    val remainingFlowers: Double,
    val message: RemoteChatMessage
)

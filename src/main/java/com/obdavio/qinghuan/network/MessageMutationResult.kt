/*
 * Pairs a MessageSummary with an optional deletedCount, which is null unless supplied.
 */
package com.obdavio.qinghuan.network

data class MessageMutationResult(
    val summary: MessageSummary,
    val deletedCount: Int? = null
)

/*
 * Outcome of a dismiss change for one forumId: dismissed state, dismissed count, request flags and
 * a seconds timestamp.
 */
package com.obdavio.qinghuan.network

data class DynamicDismissMutationResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val forumId: String,
    val dismissed: Boolean,
    val dismissedCount: Int,
    val updatedAtSeconds: Long,
)

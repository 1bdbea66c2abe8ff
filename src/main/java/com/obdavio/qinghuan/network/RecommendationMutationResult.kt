/*
 * Outcome of a recommendation change: the request id, an already-processed flag and the resulting
 * RecommendationStatus.
 */
package com.obdavio.qinghuan.network

data class RecommendationMutationResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val status: RecommendationStatus
)

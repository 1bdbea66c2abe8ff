/*
 * Holds whether one target user's recommendation is dismissed, and how many times.
 */
package com.obdavio.qinghuan.network

data class RecommendationStatus(
    val targetUserId: String,
    val dismissed: Boolean,
    val dismissedCount: Int,
    val updatedAtSeconds: Long,
)

/*
 * Describes one relationship to a target user: block flags each way, intimacy value and levels,
 * the close-friend threshold, and cache lifetime.
 */
package com.obdavio.qinghuan.network

data class RemoteRelationshipStatus(
    val targetUserId: String,
    val blockedByMe: Boolean,
    val blockedByPeer: Boolean,
    val intimacyValue: Double,
    val currentLevel: RemoteCurrentIntimacyLevel,
    val levels: List<RemoteIntimacyLevel>,
    val closeFriendThreshold: Double,
    val closeFriendLevel: Int,
    val closeFriendLevelName: String,
    val updatedAtSeconds: Long,
    val cacheTtlSeconds: Long,
)

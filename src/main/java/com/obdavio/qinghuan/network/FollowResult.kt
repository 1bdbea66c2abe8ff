/*
 * Holds followed and mutual-follow flags with three counts that may each be null.
 */
package com.obdavio.qinghuan.network

data class FollowResult(
    val followed: Boolean,
    val mutualFollow: Boolean,
    val followingCount: Int?,
    val fansCount: Int?,
    val targetFansCount: Int?
)

/*
 * Carries a like state and like count, either of which may be null.
 */
package com.obdavio.qinghuan.network

data class DynamicLikeResult(
    val liked: Boolean?,
    val likeCount: Int?
)

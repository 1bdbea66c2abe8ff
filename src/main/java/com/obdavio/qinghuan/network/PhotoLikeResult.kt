/*
 * Pairs a photo ID with its liked flag and like count.
 */
package com.obdavio.qinghuan.network

data class PhotoLikeResult(
    val photoId: String,
    val liked: Boolean,
    val likeCount: Int,
)

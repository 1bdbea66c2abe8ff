/*
 * Holds a photo record; only likeCount and liked are mutable, other fields fixed.
 */
package com.obdavio.qinghuan.network

data class RemotePhoto(
    val id: String,
    val userId: String,
    val imageUrl: String,
    val isCover: Boolean,
    val reviewStatus: String,
    var likeCount: Int,
    var liked: Boolean,
    val createdAt: Long,
    val timeLabel: String,
)

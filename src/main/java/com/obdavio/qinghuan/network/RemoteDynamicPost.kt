/*
 * Holds one post as a fixed record; every field is val, so changes need copy().
 */
package com.obdavio.qinghuan.network

data class RemoteDynamicPost(
    val id: String,
    val userId: String,
    val authorName: String,
    val avatarUrl: String,
    val age: Int,
    val content: String,
    val images: List<String>,
    val timeLabel: String,
    val city: String,
    val likeCount: Int,
    val commentCount: Int,
    val liked: Boolean,
    val online: Boolean
)

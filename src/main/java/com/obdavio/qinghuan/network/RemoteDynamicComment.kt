/*
 * Holds one comment as a flat record.
 */
package com.obdavio.qinghuan.network

/**
 * Only likeCount and liked are var and can change in place; every other field is fixed.
 */
data class RemoteDynamicComment(
    val id: String,
    val clientRequestId: String,
    val forumId: String,
    val parentId: String,
    val userId: String,
    val nickname: String,
    val avatarUrl: String,
    val content: String,
    var likeCount: Int,
    val replyCount: Int,
    var liked: Boolean,
    val ownedByMe: Boolean,
    val status: String,
    val createdAt: String
)

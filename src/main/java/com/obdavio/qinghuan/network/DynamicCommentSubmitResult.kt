/*
 * A newly submitted comment record together with the forum comment and parent reply counts.
 */
package com.obdavio.qinghuan.network

data class DynamicCommentSubmitResult(
    val record: RemoteDynamicComment,
    val forumCommentCount: Int,
    val parentReplyCount: Int,
)

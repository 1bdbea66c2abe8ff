/*
 * Outcome of a comment deletion: the deleted id plus two counts carried with it.
 */
package com.obdavio.qinghuan.network

data class DynamicCommentDeleteResult(
    val deletedId: String,
    val forumCommentCount: Int,
    val parentReplyCount: Int,
)

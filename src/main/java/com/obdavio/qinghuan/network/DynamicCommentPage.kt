/*
 * One page of comment records with total, current and last page, plus three separate counts
 * returned alongside.
 */
package com.obdavio.qinghuan.network

data class DynamicCommentPage(
    val records: List<RemoteDynamicComment>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int,
    val forumCommentCount: Int,
    val parentReplyCount: Int,
    val myPendingCount: Int,
)

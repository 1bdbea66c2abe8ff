/*
 * Holds one page of remote posts with total, page position and unread count.
 */
package com.obdavio.qinghuan.network

data class DynamicPage(
    val posts: List<RemoteDynamicPost>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int,
    val unreadCount: Int
)

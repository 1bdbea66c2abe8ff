/*
 * Holds one page of center messages with total, page bounds and unread count.
 */
package com.obdavio.qinghuan.network

data class MessagePage(
    val messages: List<RemoteCenterMessage>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int,
    val unreadCount: Int
)

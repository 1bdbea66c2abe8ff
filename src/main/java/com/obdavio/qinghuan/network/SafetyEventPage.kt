/*
 * Holds one page of safety events with paging totals and an unread count.
 */
package com.obdavio.qinghuan.network

internal data class SafetyEventPage(
    val events: List<RemoteSafetyEvent>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int,
    val unreadCount: Int,
)

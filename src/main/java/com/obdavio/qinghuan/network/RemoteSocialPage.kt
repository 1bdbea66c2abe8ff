package com.obdavio.qinghuan.network

/**
 * One page of following, fans or visitors. visitorsUnlocked and totalVisitors are only sent for
 * visitors; totalVisitors is null when the server omits the count.
 */
data class RemoteSocialPage(
    val entries: List<RemoteSocialEntry>,
    val page: Int,
    val pageCount: Int,
    val visitorsUnlocked: Boolean?,
    val totalVisitors: Int?,
)

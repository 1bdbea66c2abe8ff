/*
 * One page of blacklist entries, with total and page bounds.
 */
package com.obdavio.qinghuan.network

data class BlacklistPage(
    val entries: List<RemoteBlacklistEntry>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int
)

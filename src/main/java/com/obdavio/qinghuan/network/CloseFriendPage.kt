/*
 * Holds one page of RemoteCloseFriend entries, with the total count and the current and last page
 * numbers.
 */
package com.obdavio.qinghuan.network

data class CloseFriendPage(
    val entries: List<RemoteCloseFriend>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int
)

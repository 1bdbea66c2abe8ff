/*
 * Holds one page of invite income entries, with a total count and page position.
 */
package com.obdavio.qinghuan.network

data class InviteIncomePage(
    val entries: List<RemoteInviteIncome>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int,
)

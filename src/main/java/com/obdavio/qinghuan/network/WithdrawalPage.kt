/*
 * One page of withdrawal records with total count and page positions.
 */
package com.obdavio.qinghuan.network

data class WithdrawalPage(
    val entries: List<RemoteWithdrawal>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int,
)

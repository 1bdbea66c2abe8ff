package com.obdavio.qinghuan.network

/**
 * 通话历史分页结果。
 */
data class RemoteCallHistoryPage(
    val records: List<RemoteCallRecord>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int,
    val pageSize: Int
)

/*
 * One page of bind records, with total and page bounds.
 */
package com.obdavio.qinghuan.network

data class BindRecordPage(
    val records: List<RemoteBindRecord>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int
)

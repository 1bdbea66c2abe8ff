/*
 * Holds one page of RemoteGuardRelationship items together with the overall total and the paging
 * fields currentPage, lastPage and pageSize.
 */
package com.obdavio.qinghuan.network

data class RemoteGuardPage(
    val relationships: List<RemoteGuardRelationship>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int,
    val pageSize: Int
)

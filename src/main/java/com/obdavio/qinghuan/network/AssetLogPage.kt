/*
 * One page of remote asset logs, with total and page bounds.
 */
package com.obdavio.qinghuan.network

data class AssetLogPage(
    val entries: List<RemoteAssetLog>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int
)

/*
 * Carries one page of RemotePhoto entries plus total, current and last page numbers.
 */
package com.obdavio.qinghuan.network

data class PhotoPage(
    val photos: List<RemotePhoto>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int,
)

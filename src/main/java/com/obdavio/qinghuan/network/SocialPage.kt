/*
 * Holds one page of social entries with paging totals; viewerVip is nullable, so it can be absent
 * while the other fields cannot.
 */
package com.obdavio.qinghuan.network

internal data class SocialPage(
    val entries: List<RemoteSocialEntry>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int,
    val viewerVip: Boolean?,
)

/*
 * Holds one page of invitees, with today and total counts and the page position.
 */
package com.obdavio.qinghuan.network

data class InviteCountPage(
    val today: Int,
    val total: Int,
    val entries: List<RemoteInvitee>,
    val currentPage: Int,
    val lastPage: Int,
)

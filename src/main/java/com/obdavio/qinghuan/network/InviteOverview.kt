/*
 * Groups an invite code and share link with the list of rewards offered.
 */
package com.obdavio.qinghuan.network

data class InviteOverview(
    val inviteCode: String,
    val shareUrl: String,
    val rewards: List<InviteReward>,
)

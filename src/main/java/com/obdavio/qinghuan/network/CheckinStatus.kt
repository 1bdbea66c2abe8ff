/*
 * Holds today's check-in state, the claimable gold, the consecutive-day count and a list of recent
 * CheckinRecent entries.
 */
package com.obdavio.qinghuan.network

data class CheckinStatus(
    val enabled: Boolean,
    val today: String,
    val checkedIn: Boolean,
    val claimableGold: Int,
    val consecutiveDays: Int,
    val recent: List<CheckinRecent>
)

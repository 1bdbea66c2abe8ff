/*
 * Holds a check-in claim's outcome: the checked-in flag, gold, an already-claimed flag and the
 * request id.
 */
package com.obdavio.qinghuan.network

data class CheckinClaim(
    val checkedIn: Boolean,
    val gold: Int,
    val alreadyClaimed: Boolean,
    val requestId: String
)

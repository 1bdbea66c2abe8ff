package com.obdavio.qinghuan.network

/** Whether the signed-in user already greeted (accosted) the target user. */
data class SollatixStatus(val targetUserId: String = "", val alreadyAccosted: Boolean = false)

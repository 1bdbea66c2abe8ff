/*
 * Holds a quota snapshot for one server day: vip and unlimited flags, limit, used, remaining.
 */
package com.obdavio.qinghuan.network

data class EncounterQuotaStatus(
    val serverDay: String,
    val vip: Boolean,
    val unlimited: Boolean,
    val dailyLimit: Int,
    val used: Int,
    val remaining: Int
)

/*
 * Pairs a date string with the gold amount recorded for that date.
 */
package com.obdavio.qinghuan.network

data class CheckinRecent(
    val date: String,
    val gold: Int
)

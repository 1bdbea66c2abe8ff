/*
 * Pairs a reward's title with its description as one immutable value.
 */
package com.obdavio.qinghuan.network

data class InviteReward(
    val title: String,
    val description: String,
)

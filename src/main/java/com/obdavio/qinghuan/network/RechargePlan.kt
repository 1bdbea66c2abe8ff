/*
 * Immutable value for one recharge option: its id, base and bonus coins, price, image URL and
 * description.
 */
package com.obdavio.qinghuan.network

data class RechargePlan(
    val id: String,
    val coins: Int,
    val bonusCoins: Int,
    val price: Double,
    val imageUrl: String,
    val description: String
)

/*
 * Pairs a nullable Double balance with the list of remote gifts.
 */
package com.obdavio.qinghuan.network

data class GiftCatalogResult(
    val balance: Double?,
    val gifts: List<RemoteGift>
)

/*
 * Describes one sent gift by its record and gift ids, with quantity, unitPrice and totalCost; the
 * class itself never checks that totalCost equals quantity times unitPrice.
 */
package com.obdavio.qinghuan.network

data class RemoteGiftMessage(
    val giftRecordId: String,
    val giftId: String,
    val title: String,
    val imageUrl: String,
    val animationUrl: String = "",
    val animationType: String = "none",
    val quantity: Int,
    val unitPrice: Double,
    val totalCost: Double
)

/*
 * Holds the result of sending a gift as one immutable value: the gift, quantity, unit and total
 * cost, resulting balance, recipient and message status, with animation and message fields
 * optional through defaults.
 */
package com.obdavio.qinghuan.network

data class GiftSendResult(
    val requestId: String, val idempotentReplay: Boolean, val giftRecordId: String,
    val giftId: String, val giftTitle: String, val giftImageUrl: String,
    val quantity: Int, val unitPrice: Double, val totalCost: Double, val balance: Double,
    val recipientId: String, val messageStatus: String, val messageId: String,
    val createdAtSeconds: Long, val animationUrl: String = "", val animationType: String = "none",
    val message: RemoteChatMessage? = null,
)

package callbacks

/**
 * Data class, so equality and hashing cover all four fields.
 */
data class PendingGiftSend(
    val requestId: String,
    val giftId: String,
    val quantity: Int,
    val recipientId: String,
)

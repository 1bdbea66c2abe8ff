/*
 * Data for one gift send; @JvmField exposes each property to Java as a plain field.
 */
package callbacks

data class PendingGiftSend(
    @JvmField val requestId: String,
    @JvmField val giftId: String,
    @JvmField val quantity: Int,
    @JvmField val recipientId: String,
)

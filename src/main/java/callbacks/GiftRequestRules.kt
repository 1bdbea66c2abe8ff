package callbacks

/** What a gift send must look like before it is stored or sent. */
object GiftRequestRules {
    private val requestIdPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    private val idPattern = Regex("[1-9][0-9]{0,19}")

    @JvmStatic
    fun isValid(pending: PendingGiftSend): Boolean =
        requestIdPattern.matches(pending.requestId) &&
            pending.giftId.isNotBlank() && pending.giftId.length <= 64 &&
            pending.quantity in 1..9999 &&
            idPattern.matches(pending.recipientId)
}

package callbacks

/** The rules a stored or sent gift request must meet (the gift store's GiftRequestRules). */
internal object ConsentConstants {
    /** A recipient is a positive user id of at most 20 digits. */
    val recipientIdPattern = Regex("[1-9][0-9]{0,19}")

    fun isValidPendingGift(pending: PendingGiftSend): Boolean = GiftRequestRules.isValid(pending)
}

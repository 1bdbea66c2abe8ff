/*
 * Holds owner and recipient identifiers as one value, with equality over all four fields.
 */
package callbacks

data class OwnerRecipientKey(
    val ownerUserId: Long,
    val ownerHash: String,
    val recipientId: String,
    val recipientHash: String,
) {
    /**
     * The text is labeled Identity, not the class name.
     */
    override fun toString(): String =
        "Identity(ownerUserId=$ownerUserId, ownerHash=$ownerHash, recipientId=$recipientId, recipientHash=$recipientHash)"
}

package callbacks

/**
 * Where one pending gift send is stored: the sender, the hash of the sender's id used in key
 * names, the recipient, and the SHA-256 of the recipient id.
 */
typealias GiftRecord = OwnerRecipientKey

package app.settings

/**
 * Pairs an owner id with its hash as two strings.
 */
private data class OwnerIdentity(val ownerId: String, val ownerHash: String)

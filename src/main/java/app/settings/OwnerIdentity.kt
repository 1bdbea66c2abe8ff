/*
 * Pairs an owner id with its matching hash string.
 */
package app.settings

data class OwnerIdentity(val ownerId: String, val ownerHash: String)

/*
 * Pairs a user's id with the hash that keys their encrypted mirror entries.
 */
package app.settings

data class MirrorOwner(val ownerId: String, val ownerHash: String)

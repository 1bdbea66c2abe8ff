/*
 * Pairs a user id string with the value that keys its stored profile.
 */
package app.profile

data class OwnerIdentity(val ownerId: String, val ownerHash: String)

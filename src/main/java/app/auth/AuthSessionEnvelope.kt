/*
 * Holds one stored session record: its schema number, the encrypted payload and that payload's
 * initialization vector.
 */
package app.auth

data class AuthSessionEnvelope(
    val schemaVersion: Int,
    val payload: String,
    val initializationVector: String
)

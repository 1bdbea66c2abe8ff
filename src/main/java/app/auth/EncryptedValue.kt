/*
 * Holds an encrypted payload together with its initialization vector.
 */
package app.auth

data class EncryptedValue(val payload: String, val initializationVector: String)

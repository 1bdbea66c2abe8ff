/*
 * Holds a pending privacy change: its request ID and the hide-city flag.
 */
package app.settings

data class PendingPrivacySetting(val requestId: String, val hideCity: Boolean)

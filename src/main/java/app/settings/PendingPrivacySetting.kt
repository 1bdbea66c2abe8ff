package app.settings

/**
 * Privacy change awaiting confirmation: its request id and hide-city flag.
 */
internal data class PendingPrivacySetting(val requestId: String, val hideCity: Boolean)

package app.call2

/**
 * A CallIntentState case identified only by its request id.
 */
data class Pending(val requestId: String) : CallIntentState

package app.settings

/**
 * Teenager-mode change awaiting confirmation: request id and target state.
 */
data class PendingTeenagerModeMutation(
    val requestId: String,
    val enabled: Boolean
)

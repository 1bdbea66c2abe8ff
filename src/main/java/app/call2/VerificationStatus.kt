package app.call2

/** How a pending-call verification ended. */
enum class VerificationStatus {
    VERIFIED,
    NO_LONGER_AVAILABLE,
    RETRYABLE_FAILURE
}

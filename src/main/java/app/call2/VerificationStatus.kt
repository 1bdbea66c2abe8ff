package app.call2

/** How a pending-call sync ended, as ApiResultCallback hands it to RealtimeSyncLifecycle.handleSyncOutcome. */
enum class VerificationStatus { VERIFIED, NO_LONGER_AVAILABLE, RETRYABLE_FAILURE }

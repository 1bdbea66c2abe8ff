package app.call2

/**
 * What to do with a locally pending call create once the server's answer is known. The main
 * screen branches on the declaration order: the first four keep the intent and enter no media,
 * ADOPT (4) clears it and goes on recovering the call, ADOPT_AND_TERMINATE (5) ends the adopted
 * call. PRESERVE_ENDED and PRESERVE_UNVERIFIED are not produced by the main screen's decision.
 */
enum class CallIntentAction {
    CLEAR_CONFIRMED_ABSENT, PRESERVE_MISMATCH, PRESERVE_ENDED, PRESERVE_UNVERIFIED, ADOPT, ADOPT_AND_TERMINATE
}

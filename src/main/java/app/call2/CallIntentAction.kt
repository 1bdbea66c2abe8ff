package app.call2

/**
 * What to do with a locally pending call create once the server's answer is known. The main
 * screen branches on the declaration order.
 */
enum class CallIntentAction { CLEAR_CONFIRMED_ABSENT, ADOPT, ADOPT_AND_TERMINATE, PRESERVE_MISMATCH }

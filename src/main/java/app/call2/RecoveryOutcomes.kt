package app.call2

/** There is no call to recover. */
object RecoveryNone : CallIntentVerification {
    override fun toString(): String = "None"
}

/** The call could not be verified now; local state is kept for a retry. */
object RecoveryError : CallIntentVerification {
    override fun toString(): String = "Error"
}

/*
 * Failure result carrying a user-facing message; toString shows only that message.
 */
package app.settings

internal data class UserMessageFailure(val userMessage: String) : OperationResult() {
    override fun toString(): String = "Failure(userMessage=$userMessage)"
}

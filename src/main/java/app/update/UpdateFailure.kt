/*
 * A failed update result carrying the text shown to the user.
 */
package app.update

data class UpdateFailure(val userMessage: String) : UpdateResult() {
    override fun toString(): String = "Failure(userMessage=$userMessage)"
}

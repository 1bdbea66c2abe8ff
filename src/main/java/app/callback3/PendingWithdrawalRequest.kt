/*
 * Carries one pending withdrawal request; data-class equality lets the store compare a reloaded
 * request with the one it saved.
 */
package app.callback3

internal data class PendingWithdrawalRequest(
    val requestId: String,
    val optionId: String,
    val payloadIdentity: String,
    val mode: ResultCallback2,
) {
    override fun toString(): String =
        "PendingWithdrawalRequest(" +
            "requestId=$requestId, optionId=$optionId, mode=$mode, " +
            "payloadIdentity=$payloadIdentity)"
}

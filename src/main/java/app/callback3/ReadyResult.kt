/*
 * Pairs a pending withdrawal request with the reused flag; toString prints both.
 */
package app.callback3

internal data class ReadyResult(
    val request: PendingWithdrawalRequest,
    val reused: Boolean,
) {
    override fun toString(): String = "Ready(request=$request, reused=$reused)"
}

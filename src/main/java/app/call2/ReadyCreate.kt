package app.call2

/**
 * A CallEndResult case whose toString prints Ready with the request id and reuse flag.
 */
data class ReadyCreate(val requestId: String, val reused: Boolean) : CallEndResult {

    override fun toString(): String = "Ready(requestId=$requestId, reused=$reused)"
}

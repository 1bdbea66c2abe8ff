package app.call2

/** An earlier end action of the call is still waiting for the server. */
data class CallEndPending(val action: String, val requestId: String) : CallEndResult

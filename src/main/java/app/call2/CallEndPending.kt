package app.call2

/** Another terminal action is already claimed for the call: its action and request id. */
data class CallEndPending(val action: String, val requestId: String) : CallEndResult

/** No terminal action can be claimed (no signed-in owner, no stored call, or the save failed). */
object CallEndUnavailable : CallEndResult

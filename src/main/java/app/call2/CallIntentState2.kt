/*
 * Value holding the person, room, call mode and restore flag of a call to reopen.
 */
package app.call2

data class CallIntentState2(
    val personId: String,
    val roomId: String,
    val mode: CallMode,
    val restoreOnConnect: Boolean,
) {
    override fun toString(): String =
        "State(personId=$personId, roomId=$roomId, mode=$mode, restoreOnConnect=$restoreOnConnect)"
}

package callstate

/** The pending call create state as read at the start of a recovery step. */
typealias PendingCallSnapshot = app.call2.PendingCallCreateState

package callstate

/** The outcome of a recovery store write that was saved. */
object RecordSaved

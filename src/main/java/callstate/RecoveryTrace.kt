package callstate

/** A started trace of one call recovery on the main screen. */
class RecoveryTrace

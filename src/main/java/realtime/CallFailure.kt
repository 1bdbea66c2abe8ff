package realtime

/** Why a realtime call failed. */
class CallFailure

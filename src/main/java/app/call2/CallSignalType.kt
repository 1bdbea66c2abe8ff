package app.call2

/**
 * Kind of a call signal queued while the network is down; an ACTION (accept, reject, hang up)
 * queued offline is replayed when the network returns.
 */
enum class CallSignalType {
    ACTION,
}

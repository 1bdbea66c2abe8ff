package session

/** A user id with the session token that was current when a request started: the first commit's signature. */
typealias UserScopedSession = app.bits.LongBitSet

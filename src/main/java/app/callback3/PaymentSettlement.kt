package app.callback3

/**
 * A payment that ended without the order being paid; the poller settles with it under this name and
 * the screens' handlers (WalletResultHandler, MembershipEventHandler) read it as LocationListenerAdapter.
 */
typealias PaymentError = LocationListenerAdapter

/** A payment whose result the server has not confirmed yet; GiftRecord to the screens' handlers. */
typealias PaymentPending = GiftRecord

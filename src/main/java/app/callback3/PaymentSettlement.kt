package app.callback3

/** A payment that ended without the order being paid; message is shown to the user. */
data class PaymentError(val message: String)

/** A payment whose result the server has not confirmed yet; message is shown to the user. */
data class PaymentPending(val message: String)

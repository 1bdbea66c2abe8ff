package payment

/** The device identity a payment request carries. */
class RequestIdentity(@JvmField val id: String?)

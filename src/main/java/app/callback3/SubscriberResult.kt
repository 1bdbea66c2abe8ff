package app.callback3

/**
 * Outcome of a payment handed back to the screen that started it (paid, still pending or
 * failed); each outcome class implements it.
 */
interface SubscriberResult

/** The platform confirmed the order as paid. */
object LocationTimeoutTask : SubscriberResult

/** The payment result is not confirmed yet; [a] is the notice shown to the user. */
class GiftRecord(@JvmField val a: String) : SubscriberResult

/** The payment did not go through; [a] is the reason shown to the user. */
class LocationListenerAdapter(@JvmField val a: String) : SubscriberResult

package app.callback3

/** How a recharge or membership payment ended, as the wallet and membership screens show it. */
sealed interface SubscriberResult

/** The platform confirmed the order as paid. */
object LocationTimeoutTask : SubscriberResult

/** The payment result is not confirmed yet; [a] is the notice shown to the user. */
class GiftRecord(@JvmField val a: String) : SubscriberResult

/** The payment did not go through; [a] is the reason shown to the user. */
class LocationListenerAdapter(@JvmField val a: String) : SubscriberResult

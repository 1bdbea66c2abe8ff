package app.callback3

/**
 * Outcome of a payment handed back to the screen that started it (paid, still pending or
 * failed); each outcome class implements it.
 */
interface SubscriberResult

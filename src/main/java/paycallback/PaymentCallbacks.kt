package paycallback

/** The settle callback of the payment a screen is waiting for; cleared when the screen goes. */
object PaymentCallbacks {
    @JvmStatic
    var listener: ((Any?) -> Unit)? = null
}

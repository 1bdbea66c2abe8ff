package checkout

/** The outcome a payment app reports for one payment. */
sealed interface PaymentResult

/** The payment app reports the payment made; the order is still confirmed with the server. */
object PaySuccess : PaymentResult

/** The user left the payment app without paying. */
object PayCancelled : PaymentResult

/** The payment app could not pay; [message] tells the user why. */
data class PayFailure(val message: String) : PaymentResult

// Stand-in for the Alipay SDK's global context holder (obfuscated name androidx.emoji2.text.n_2; the SDK
// can't be had): the application context it was given and the device identity it reports.
package androidx.emoji2.text

import android.content.Context
import java.util.UUID

class n_2 private constructor() {
    /** The application context; set by whoever starts a payment. */
    @JvmField
    var a: Context? = null

    private val deviceId: String = UUID.randomUUID().toString()

    /** The identity of this device for the payment service: one random id per process. */
    fun c(): String = deviceId

    companion object {
        private val instance = n_2()

        @JvmStatic
        fun b(): n_2 = instance
    }
}

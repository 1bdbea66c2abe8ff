// Stands for obfuscated internals of the Alipay SDK (its Base64 helper), which no registry serves.
// Written from the calls in app/util2/AppHelper.kt only; hands on to android.util.Base64.
package v2

import android.util.Base64

object Base64Codec {
    @JvmStatic
    fun decode(value: String?): ByteArray = Base64.decode(value, Base64.NO_WRAP)

    @JvmStatic
    fun encode(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)
}

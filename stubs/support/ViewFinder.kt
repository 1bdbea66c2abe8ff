// Stands for obfuscated internals of the vendor SDKs merged into app/util2/AppUtils.kt (Alipay, AMap location),
// which no registry serves. Written from the calls there only; plain behaviour.
package support

/** Logging and the parameter codec. */
object ViewFinder {
    /** The codec; here it hands the bytes back as they are. */
    @JvmField
    val codec: Codec = object : Codec {
        override fun encode(data: ByteArray, mode: Int): ByteArray = data
    }

    interface Codec {
        fun encode(data: ByteArray, mode: Int): ByteArray
    }

    @JvmStatic
    fun log(tag: String, message: String) {}

    @JvmStatic
    fun logThrowable(error: Throwable) {}
}

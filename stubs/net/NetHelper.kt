// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util3/AppUtils.kt only; plain behaviour.
package net

import request.HttpRequest
import request.HttpResponse

/** The SDK's upload channel: its payload cipher and its HTTP client. */
object NetHelper {
    /** The SDK's payload cipher can't be had: it yields nothing, so no payload leaves unencrypted. */
    @JvmField
    val cipher = Cipher()

    private val client = Client()

    @JvmStatic
    fun client(): Client = client

    class Cipher {
        @Suppress("UNUSED_PARAMETER")
        fun encrypt(data: ByteArray?, mode: Int): ByteArray? = null
    }

    /** The SDK's collection server can't be had: every post goes unanswered. */
    class Client {
        @Suppress("UNUSED_PARAMETER")
        fun post(request: HttpRequest): HttpResponse? = null
    }
}

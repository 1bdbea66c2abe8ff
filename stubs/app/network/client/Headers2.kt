// Stands for OkHttp 4's Headers.Builder (obfuscated name in the first commit). The
// builder adds header lines leniently, as OkHttp does for headers read off the wire; the Int
// argument is the decompiled default-arguments marker and carries nothing.
package app.network.client

import okhttp3.Headers
import okhttp3.internal.addHeaderLenient

class HeadersBuilder(@Suppress("UNUSED_PARAMETER") defaults: Int = 0) {
    private val builder = Headers.Builder()

    fun add(name: String, value: String): HeadersBuilder = apply { addHeaderLenient(builder, name, value) }

    fun build(): Headers = builder.build()
}

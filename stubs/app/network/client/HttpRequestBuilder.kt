// Stands for OkHttp 4's Request.Builder (obfuscated name). The Int argument is the decompiled
// default-arguments marker and carries nothing.
package app.network.client

class HttpRequestBuilder(@Suppress("UNUSED_PARAMETER") defaults: Int = 0) : okhttp3.Request.Builder()

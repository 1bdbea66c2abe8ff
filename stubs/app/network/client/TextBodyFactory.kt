// Stands for the obfuscated name R8 gave to OkHttp's RequestBody factory for text (String.toRequestBody,
// create(String, MediaType?)) in telsavik/LocationDispatcher.kt; hands on to OkHttp.
package app.network.client

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object TextBodyFactory {
    @JvmStatic
    fun create(content: String, contentType: MediaType?): RequestBody = content.toRequestBody(contentType)
}

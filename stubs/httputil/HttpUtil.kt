// Stands for the obfuscated name R8 gave to OkHttp's internal Util (toImmutableList) in
// telsavik/LocationDispatcher.kt, where it turns the multipart builder's parts into the list
// MultipartBody takes.
package httputil

import okhttp3.MultipartBody
import java.util.Collections

object HttpUtil {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun toImmutableList(list: List<*>): List<MultipartBody.Part> =
        Collections.unmodifiableList(ArrayList(list as List<MultipartBody.Part>))
}

package app.json

import com.google.gson.Gson

/** JSON of the app's stored records (Gson). */
class JsonCodec {
    private val gson = Gson()

    fun toJson(value: Any): String = gson.toJson(value)

    fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)
}

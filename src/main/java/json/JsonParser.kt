package json

import com.google.gson.Gson
import java.lang.reflect.Type

/** Builds a value of [type] from JSON text or a parsed JSON array/object. */
object JsonParser {
    private val gson = Gson()

    @JvmStatic
    fun parse(json: Any?, type: Type?): Any? =
        if (json == null) null else gson.fromJson<Any?>(json.toString(), type ?: Any::class.java)
}

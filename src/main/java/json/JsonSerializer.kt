package json

import com.google.gson.Gson

/** Turns an object into its JSON form as plain values: a map for an object, a list for an array, else the value. */
object JsonSerializer {
    private val gson = Gson()

    @JvmStatic
    fun serialize(obj: Any?): Any? = gson.fromJson(gson.toJsonTree(obj), Any::class.java)
}

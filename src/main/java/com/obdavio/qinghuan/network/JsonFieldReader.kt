package com.obdavio.qinghuan.network

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal class JsonFieldReader(private val root: JsonObject) {
    // Returns the first non-blank primitive value among the given keys, or "" if none
    fun text(names: Array<String>): String {
        for (name in names) {
            // Values of another type and whitespace-only text fall through to the next key, so
            // earlier names win.
            val value = (root.get(name) as? JsonPrimitive)?.asString?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return ""
    }
    fun moneyText(name: String): String = ApiEnvelopeParser.readMoneyText(root, name)
    fun decimal(name: String): Double = ApiEnvelopeParser.readDecimal(root, name)
}

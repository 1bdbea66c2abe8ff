package com.obdavio.qinghuan.network

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Reads the API envelope {code, msg, time, data} and maps payloads onto the model classes of this
 * package; JSON names are the snake_case of the Kotlin property names.
 */
object ApiEnvelopeParser {
    val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .serializeNulls()
        .create()

    /** Throws when the text is not a JSON object with an integer code. */
    fun envelope(text: String): ApiEnvelope<JsonElement> {
        val root = JsonParser.parseString(text).asJsonObject
        val code = (root.get("code") as? JsonPrimitive)?.let { if (it.isNumber) it.asInt else it.asString.trim().toInt() }
            ?: throw IllegalArgumentException("envelope without code")
        val msg = (root.get("msg") as? JsonPrimitive)?.asString.orEmpty()
        val time = (root.get("time") as? JsonPrimitive)?.let { runCatching { it.asLong }.getOrNull() } ?: 0L
        val data = root.get("data")?.takeUnless { it is JsonNull }
        return ApiEnvelope(code, msg, time, data)
    }

    fun <T> payload(element: JsonElement?, type: Type): T =
        requireNotNull(gson.fromJson<T>(element ?: JsonNull.INSTANCE, type)) { "empty payload" }

    inline fun <reified T> payload(element: JsonElement?): T = payload(element, object : TypeToken<T>() {}.type)

    fun withdrawalInfo(element: JsonElement): WithdrawalInfo = payload(element)

    fun withdrawalPage(element: JsonElement): WithdrawalPage = payload(element)

    internal fun socialPage(element: JsonElement): SocialPage = payload(element)

    fun rechargeWarningDocumentUpload(element: JsonElement): RechargeWarningDocumentUpload = payload(element)

    /** A number or numeric text as Double; anything else, or a non-finite value, is 0. */
    fun readDecimal(root: JsonObject, name: String): Double {
        val value = root.get(name) as? JsonPrimitive ?: return 0.0
        val number = if (value.isNumber) value.asDouble else value.asString.trim().toDoubleOrNull() ?: 0.0
        return if (number.isFinite()) number else 0.0
    }

    /** The decimal with two places, e.g. 12.5 -> "12.50". */
    fun readMoneyText(root: JsonObject, name: String): String =
        BigDecimal.valueOf(readDecimal(root, name)).setScale(2, RoundingMode.HALF_UP).toPlainString()
}

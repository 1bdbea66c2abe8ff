// Stand-in for the carrier one-click sign-in SDK (com.mobile.auth.gatewayauth): the result JSON
// handed to TokenResultListener ("600000" token, "600001" page shown, others failures).
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet(
    var code: String? = null,
    var msg: String? = null,
    var token: String? = null,
) {
    fun toJsonString(): String = JSONObject().apply {
        put("code", code)
        put("msg", msg)
        if (token != null) put("token", token)
    }.toString()

    companion object {
        @JvmStatic
        fun fromJson(json: String): TokenRet {
            val obj = JSONObject(json)
            return TokenRet(
                code = obj.optString("code").takeIf { it.isNotEmpty() },
                msg = obj.optString("msg").takeIf { it.isNotEmpty() },
                token = if (obj.has("token") && !obj.isNull("token")) obj.getString("token") else null,
            )
        }
    }
}

/*
 * Models each user-facing failure as a sealed type carrying a message; Unauthorized and Parsing
 * supply default messages, and Business also keeps a numeric code.
 */
package com.obdavio.qinghuan.network

sealed class ApiFailure(open val userMessage: String) {
    data class Network(override val userMessage: String) : ApiFailure(userMessage)
    data class Unauthorized(override val userMessage: String = "登录已失效，请重新登录") : ApiFailure(userMessage)
    data class Business(val code: Int, override val userMessage: String) : ApiFailure(userMessage)
    data class Parsing(override val userMessage: String = "服务器数据格式异常，请稍后重试") : ApiFailure(userMessage)
    data class Configuration(override val userMessage: String) : ApiFailure(userMessage)
}

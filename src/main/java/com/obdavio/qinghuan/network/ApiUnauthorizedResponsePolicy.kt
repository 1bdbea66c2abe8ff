/*
 * Treats a response as unauthorized when its code is 401 or its trimmed message exactly equals one
 * of a fixed set.
 */
package com.obdavio.qinghuan.network

internal object ApiUnauthorizedResponsePolicy {
    fun isUnauthorized(
        code: Int,
        message: String
    ): Boolean = code == 401 || message.trim() in exactMessages

    private val exactMessages = setOf(
        "请重新登录",
        "登录已失效",
        "登录已失效，请重新登录",
        "当前会话需要重新登录",
        "当前设备会话不匹配"
    )
}

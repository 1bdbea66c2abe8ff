/*
 * Decides which server message text users see: it returns the text unchanged unless it is empty,
 * over 160 characters, holds control characters, or contains a server error marker or a /www/ or
 * .php: path, in which case a generic fallback is returned.
 */
package com.obdavio.qinghuan.network

import java.util.Locale

object ApiBusinessMessagePolicy {

    private const val FALLBACK = "服务器暂时无法处理请求，请稍后重试"
    private val unsafeMarkers = listOf(
        "sqlstate", "general error", "syntax error", "stack trace",
        "exception", "traceback", "unknown column", "doesn't have a default value",
        "undefined index", "fatal error"
    )

    fun userMessage(raw: String): String {
        // Matched case-insensitively, so LOGIN FAILED maps too.
        if (raw.lowercase(Locale.ROOT) == "login failed") return "登录失败，请稍后重试"
        if (raw.isEmpty() || raw.length > 160) return FALLBACK
        if (raw.any { it.code < 0x20 && it != '\n' && it != '\t' }) return FALLBACK
        val normalized = raw.lowercase(Locale.ROOT)
        if (unsafeMarkers.any(normalized::contains)) return FALLBACK
        if ("/www/" in normalized || ".php:" in normalized) return FALLBACK
        return raw
    }
}

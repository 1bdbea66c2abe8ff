/*
 * Reads a response body as UTF-8 text under a byte limit, throwing IllegalStateException when the
 * limit is exceeded.
 */
package com.obdavio.qinghuan.network

import okhttp3.ResponseBody
import okio.Buffer

internal object ApiResponseBodyRules {
    fun readUtf8(
        body: ResponseBody?,
        maxBytes: Long
    ): String {
        // A missing body reads as an empty string, before maxBytes is even validated.
        if (body == null) return ""
        require(maxBytes > 0L)
        val declaredLength = body.contentLength()
        // An unknown length of -1 passes here, and the streaming loop enforces the limit instead.
        check(declaredLength < 0L || declaredLength <= maxBytes) {
            "response body exceeds declared limit"
        }
        val source = body.source()
        val buffer = Buffer()
        var total = 0L
        while (true) {
            // One byte past the limit is allowed so that an oversized body is detected.
            val remaining = maxBytes + 1L - total
            check(remaining > 0L) { "response body exceeds streaming limit" }
            // Each read asks for at most 8192 bytes.
            val read = source.read(buffer, minOf(8_192L, remaining))
            if (read < 0L) return buffer.readUtf8()
            total += read
            // For example, with maxBytes 10, an 11-byte body makes total 11 and fails here.
            check(total <= maxBytes) { "response body exceeds streaming limit" }
        }
    }
}

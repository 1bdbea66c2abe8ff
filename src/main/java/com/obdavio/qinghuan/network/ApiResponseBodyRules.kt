package com.obdavio.qinghuan.network

import app.network.client.m0_2
import qf.j_2

internal object ApiResponseBodyRules {
    fun readUtf8(
        body: m0_2?,
        maxBytes: Long
    ): String {
        if (body == null) return ""
        // Checked only after a null body has already returned "".
        require(maxBytes > 0L)
        val declaredLength = body.g()
        // A negative declared length skips this check and relies on the streaming limit.
        check(declaredLength < 0L || declaredLength <= maxBytes) {
            "response body exceeds declared limit"
        }
        val source = body.j()
        val buffer = j_2()
        var total = 0L
        while (true) {
            // One byte past the limit is allowed so that an oversized body is detected.
            val remaining = maxBytes + 1L - total
            check(remaining > 0L) { "response body exceeds streaming limit" }
            // Each read asks for at most 8,192 bytes.
            val read = source.e(minOf(8_192L, remaining), buffer)
            // A negative count ends the loop and returns what was read.
            if (read < 0L) return buffer.J()
            total += read
            check(total <= maxBytes) { "response body exceeds streaming limit" }
        }
    }
}

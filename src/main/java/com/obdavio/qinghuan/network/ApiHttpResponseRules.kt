/*
 * Turns any 3xx status into a Network failure and returns null for every other status.
 */
package com.obdavio.qinghuan.network

internal object ApiHttpResponseRules {
    fun redirectFailure(statusCode: Int): ApiFailure.Network? {
        return ApiFailure.Network("服务器返回了不允许的跳转，请稍后重试")
            .takeIf { isForbiddenRedirect(statusCode) }
    }

    fun isForbiddenRedirect(statusCode: Int): Boolean = statusCode in 300..399
}

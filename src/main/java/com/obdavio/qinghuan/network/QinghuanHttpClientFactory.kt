/*
 * Builds OkHttp clients with fixed timeouts, with redirects left unfollowed and with automatic
 * retry after connection failures turned off.
 */
package com.obdavio.qinghuan.network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** 统一创建清欢客户端使用的轻量 HTTP 传输层。 */
object QinghuanHttpClientFactory {
    fun create(): OkHttpClient {
        return OkHttpClient.Builder().apply {
            connectTimeout(12, TimeUnit.SECONDS)
            readTimeout(18, TimeUnit.SECONDS)
            writeTimeout(18, TimeUnit.SECONDS)
            // Caps the whole call, including connecting, writing and reading, at 30 seconds.
            callTimeout(30, TimeUnit.SECONDS)
            followRedirects(false)
            followSslRedirects(false)
            retryOnConnectionFailure(false)
        }.build()
    }
}

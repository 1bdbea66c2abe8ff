/*
 * Generic response wrapper holding a numeric code, a message, a time and a nullable payload.
 */
package com.obdavio.qinghuan.network

data class ApiEnvelope<T>(
    val code: Int,
    val msg: String,
    val time: Long,
    val data: T?
)

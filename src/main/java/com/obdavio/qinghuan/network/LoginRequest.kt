/*
 * Pairs a mobile number with a password as one read-only value.
 */
package com.obdavio.qinghuan.network

data class LoginRequest(
    val mobile: String,
    val password: String
)

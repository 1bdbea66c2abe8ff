/*
 * Token, user and sign-in details; currentCity defaults to empty when omitted.
 */
package com.obdavio.qinghuan.network

data class AuthSession(
    val token: String,
    val user: AuthUser,
    val loginMethod: String,
    val signedInAt: Long,
    val currentCity: String = "",
)

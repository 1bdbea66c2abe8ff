/*
 * Plain value holder for a state string, an auth info string and a lifetime in seconds.
 */
package com.obdavio.qinghuan.network

data class AlipayBindingPreparation(
    val state: String,
    val authInfo: String,
    val expiresInSeconds: Int
)

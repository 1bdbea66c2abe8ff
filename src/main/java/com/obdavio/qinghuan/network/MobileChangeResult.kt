/*
 * Pairs an AuthUser with the boolean tokenRetained as one read-only value.
 */
package com.obdavio.qinghuan.network

data class MobileChangeResult(
    val user: AuthUser,
    val tokenRetained: Boolean
)

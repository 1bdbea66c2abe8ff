/*
 * Names one hidden user by ID, with nickname and avatar URL as strings.
 */
package com.obdavio.qinghuan.network

data class RemoteStealthUser(
    val id: String,
    val nickname: String,
    val avatarUrl: String,
)

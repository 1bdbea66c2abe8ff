/*
 * Carries a profile edit as optional text fields, each defaulting to null.
 */
package com.obdavio.qinghuan.network

/**
 * Callers pass only the fields they set, and height and weight are strings too.
 */
data class ProfileUpdateRequest(
    val nickname: String? = null,
    val bio: String? = null,
    val avatar: String? = null,
    val birthday: String? = null,
    val gender: String? = null,
    val inviteCode: String? = null,
    val hometown: String? = null,
    val height: String? = null,
    val weight: String? = null,
    val education: String? = null,
    val job: String? = null,
    val emotion: String? = null,
)

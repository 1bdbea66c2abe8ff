/*
 * Holds one signed-in user's identity token and profile, counters, balances and account flags as a
 * single immutable value.
 */
package com.obdavio.qinghuan.network

/**
 * Only id and token must be supplied. Missing text fields fall back to empty strings, while
 * counters, balances and flags default to null so that "unknown" stays distinct from zero or
 * false. Pending avatar and bio sit beside the current values with their own status fields.
 * Changes are made through copy().
 */
data class AuthUser(
    val id: Long,
    val token: String,
    val mobile: String = "",
    val username: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val avatarReviewStatus: String? = null,
    val pendingAvatar: String = "",
    val bio: String = "",
    val bioReviewStatus: String? = null,
    val pendingBio: String? = null,
    val birthday: String = "",
    val gender: String = "",
    val hometown: String = "",
    val height: String = "",
    val weight: String = "",
    val education: String = "",
    val job: String = "",
    val emotion: String = "",
    val interests: List<String> = emptyList(),
    val followCount: Int? = null,
    val fansCount: Int? = null,
    val visitorCount: Int? = null,
    val online: Boolean? = null,
    val vip: Boolean? = null,
    val vipExpiresAt: String? = null,
    val flowerBalance: Double? = null,
    val revenueBalance: Double? = null,
    val totalRevenue: Double? = null,
    val realNameStatus: String? = null,
    val realPersonStatus: String? = null,
    val hideCity: Boolean? = null,
    val teenagerEnabled: Boolean? = null
)

/*
 * Holds one person's profile in read-only properties: eight required fields come first, and every
 * later field has a default so callers can build it from partial data.
 */
package com.obdavio.qinghuan.network

/**
 * Omitted text and list fields default to empty, plain flags to false, the nullable counts,
 * charges and flags to null, and albumPhotoCount to -1, so missing numbers stay distinct from a
 * real zero.
 */
data class RemotePerson(
    val id: String,
    val name: String,
    val age: Int,
    val city: String,
    val bio: String,
    val avatarUrl: String,
    val online: Boolean,
    val featured: Boolean,
    val greeting: String = "",
    val tags: List<String> = emptyList(),
    val verified: Boolean = false,
    val realPersonVerified: Boolean = false,
    val realNameVerified: Boolean = false,
    val followed: Boolean? = null,
    val mutualFollow: Boolean = false,
    val followCount: Int? = null,
    val fansCount: Int? = null,
    val vip: Boolean? = null,
    val messageCharge: Int? = null,
    val voiceCharge: Int? = null,
    val videoCharge: Int? = null,
    val gender: String = "",
    val hometown: String = "",
    val height: String = "",
    val weight: String = "",
    val education: String = "",
    val job: String = "",
    val emotion: String = "",
    val interests: List<String> = emptyList(),
    val albumPhotoCount: Int = -1,
    val albumImageUrl: String = ""
)

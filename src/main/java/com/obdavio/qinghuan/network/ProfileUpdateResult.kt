/*
 * Holds a profile update's outcome: the user, applied and unsupported field names, and pending
 * nickname and bio.
 */
package com.obdavio.qinghuan.network

data class ProfileUpdateResult(
    val user: AuthUser,
    val appliedFields: Set<String>,
    val nicknamePending: Boolean,
    val pendingNickname: String,
    val bioPending: Boolean,
    val pendingBio: String,
    val unsupportedFields: Set<String>,
)

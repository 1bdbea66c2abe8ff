/*
 * Stealth flag plus hidden users, given as an ID set and full user records.
 */
package com.obdavio.qinghuan.network

data class RemoteStealthSettings(
    val stealth: Boolean,
    val hiddenUserIds: Set<String>,
    val hiddenUsers: List<RemoteStealthUser>,
)

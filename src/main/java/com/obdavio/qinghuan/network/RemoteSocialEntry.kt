/*
 * Holds one social entry; person may be null, and only followed and mutualFollow can change after
 * construction.
 */
package com.obdavio.qinghuan.network

data class RemoteSocialEntry(
    val id: String,
    val person: RemotePerson?,
    val locked: Boolean,
    val timeLabel: String,
    var followed: Boolean?,
    var mutualFollow: Boolean,
    val maskedNickname: String = "",
    val maskedAvatarUrl: String = "",
)

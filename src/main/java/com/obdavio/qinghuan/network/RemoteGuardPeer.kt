/*
 * Identifies the other person in a RemoteGuardRelationship, carried in its person field, by id,
 * nickname and avatarUrl.
 */
package com.obdavio.qinghuan.network

data class RemoteGuardPeer(
    val id: String,
    val nickname: String,
    val avatarUrl: String
)

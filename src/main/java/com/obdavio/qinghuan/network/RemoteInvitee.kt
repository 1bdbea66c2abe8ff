/*
 * Holds one invitee's id, name, avatar URL, join time text and relation label.
 */
package com.obdavio.qinghuan.network

data class RemoteInvitee(val id: String, val name: String, val avatarUrl: String, val joinedAt: String, val relation: String)

/*
 * Immutable result of a conversation setting change: its requestId, an alreadyProcessed flag and
 * the resulting setting.
 */
package com.obdavio.qinghuan.network

data class ConversationSettingMutationResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val setting: RemoteConversationSetting,
)

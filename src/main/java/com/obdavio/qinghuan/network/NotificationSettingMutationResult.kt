/*
 * Pairs the updated notification setting with its request ID and an already-processed flag.
 */
package com.obdavio.qinghuan.network

data class NotificationSettingMutationResult(val requestId: String, val alreadyProcessed: Boolean, val setting: RemoteNotificationSetting)

/*
 * Groups six Boolean switches for messages, vibration and call tones with a Long updatedAtSeconds
 * value.
 */
package com.obdavio.qinghuan.network

data class RemoteNotificationSetting(val messageEnabled: Boolean, val messageSound: Boolean, val vibrationEnabled: Boolean, val callEnabled: Boolean, val outgoingCallTone: Boolean, val incomingCallTone: Boolean, val updatedAtSeconds: Long)

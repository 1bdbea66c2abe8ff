/*
 * Describes one intimacy tier: level number, name, icon, and minValue-to-maxValue bounds.
 */
package com.obdavio.qinghuan.network

data class RemoteIntimacyLevel(val level: Int, val levelName: String, val icon: String, val minValue: Double, val maxValue: Double, val isCloseFriendStart: Boolean)

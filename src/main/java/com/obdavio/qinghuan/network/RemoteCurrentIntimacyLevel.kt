/*
 * Value record of one level: its name, icon, min and max values, progress and close-friend flag.
 */
package com.obdavio.qinghuan.network

data class RemoteCurrentIntimacyLevel(
    val level: Int,
    val levelName: String,
    val icon: String,
    val minValue: Double,
    val maxValue: Double,
    val progress: Double,
    val isCloseFriend: Boolean
)

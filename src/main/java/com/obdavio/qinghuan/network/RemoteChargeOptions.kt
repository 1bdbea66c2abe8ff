package com.obdavio.qinghuan.network

/**
 * Integer charge choices offered separately for messages, voice and video.
 */
data class RemoteChargeOptions(val message: List<Int>, val voice: List<Int>, val video: List<Int>)

package com.obdavio.qinghuan.network

/**
 * One chosen integer charge each for message, voice and video.
 */
data class RemoteChargeSelection(val message: Int, val voice: Int, val video: Int)

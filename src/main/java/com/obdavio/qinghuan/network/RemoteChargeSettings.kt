package com.obdavio.qinghuan.network

/**
 * Pairs the selected charges with the lists of available options.
 */
data class RemoteChargeSettings(val selected: RemoteChargeSelection, val options: RemoteChargeOptions)

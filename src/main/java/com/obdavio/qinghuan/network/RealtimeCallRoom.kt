package com.obdavio.qinghuan.network

/** A room status answer is the call itself. */
typealias RealtimeCallRoom = RealtimeCall

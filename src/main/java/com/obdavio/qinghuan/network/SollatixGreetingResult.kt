package com.obdavio.qinghuan.network

/** The greeting messages the server sent for one greet request. */
data class SollatixGreetingResult(
    val requestId: String = "",
    val messages: List<RemoteChatMessage> = emptyList()
)

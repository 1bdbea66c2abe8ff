package com.obdavio.qinghuan.network

data class SollatixGreetingResult(
    val requestId: String = "",
    val alreadyProcessed: Boolean = false,
    val messages: List<RemoteChatMessage> = emptyList(),
)

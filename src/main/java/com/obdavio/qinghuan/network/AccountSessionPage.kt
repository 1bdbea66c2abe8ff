package com.obdavio.qinghuan.network

data class AccountSessionPage(
    val sessions: List<RemoteAccountSession> = emptyList(),
)

package com.obdavio.qinghuan.network

/** The signed-in account's device sessions. */
data class AccountSessionPage(val sessions: List<RemoteAccountSession>)

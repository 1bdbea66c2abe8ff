package com.obdavio.qinghuan.network

data class AccountCancellationApplication(
    val requestId: String = "",
    val status: String = "",
)

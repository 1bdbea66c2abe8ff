package com.obdavio.qinghuan.network

data class SollatixStatus(
    val alreadyAccosted: Boolean = false,
)

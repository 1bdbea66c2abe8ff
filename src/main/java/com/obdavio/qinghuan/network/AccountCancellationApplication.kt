package com.obdavio.qinghuan.network

/** A submitted account deletion request and where it stands (e.g. "pending"). */
data class AccountCancellationApplication(
    val id: String,
    val status: String,
    val submittedAtSeconds: Long,
)

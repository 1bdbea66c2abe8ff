package com.obdavio.qinghuan.network

/**
 * Side and objectKey are unchecked strings; construction accepts any value, including empty.
 */
data class RechargeWarningDocumentUpload(
    val alreadyProcessed: Boolean,
    val side: String,
    val objectKey: String
)

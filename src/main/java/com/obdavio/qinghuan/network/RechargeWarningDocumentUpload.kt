package com.obdavio.qinghuan.network

/**
 * Side and objectKey are unchecked strings; construction accepts any value, including empty.
 */
data class RechargeWarningDocumentUpload(
    val alreadyProcessed: Boolean,
    val side: String,
    val objectKey: String,
    /** MD5 of the stored document, which the submission names the side by. */
    val md5: String = "",
)

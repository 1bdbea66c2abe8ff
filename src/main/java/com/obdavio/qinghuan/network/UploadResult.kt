package com.obdavio.qinghuan.network

/** 上传结果 */
data class UploadResult(
    val url: String,
    val fullUrl: String,
    val mediaType: String,
    val mimeType: String,
    val sizeBytes: Long,
    val width: Int,
    val height: Int,
    val durationSeconds: Int,
)

/*
 * Media reference: two URLs plus a nullable duration in seconds.
 */
package com.obdavio.qinghuan.network

data class RemoteSollatixMedia(
    val url: String,
    val fullUrl: String,
    val durationSeconds: Int?,
)

/*
 * Media submission keyed by client request ID, adding a status string and submit and update times
 * to the media fields.
 */
package com.obdavio.qinghuan.network

data class RemoteSollatixMediaReview(
    val clientRequestId: String,
    val url: String,
    val fullUrl: String,
    val durationSeconds: Int?,
    val status: String,
    val submittedAtSeconds: Long,
    val updatedAtSeconds: Long,
)

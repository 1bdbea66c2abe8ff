/*
 * Text submission with a status string and submit and update timestamps in seconds.
 */
package com.obdavio.qinghuan.network

data class RemoteSollatixReview(
    val clientRequestId: String,
    val text: String,
    val status: String,
    val submittedAtSeconds: Long,
    val updatedAtSeconds: Long,
)

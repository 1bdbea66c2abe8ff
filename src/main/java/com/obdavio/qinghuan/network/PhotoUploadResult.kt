/*
 * Returns uploaded RemotePhoto entries with the resulting photo count and remaining slots.
 */
package com.obdavio.qinghuan.network

data class PhotoUploadResult(
    val photos: List<RemotePhoto>,
    val photoCount: Int,
    val remainingSlots: Int,
)

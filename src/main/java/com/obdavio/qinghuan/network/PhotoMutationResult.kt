/*
 * Reports a photo change; only photoCount must be supplied, the ID fields have defaults.
 */
package com.obdavio.qinghuan.network

data class PhotoMutationResult(
    val photoId: String = "",
    val deletedId: String = "",
    val coverId: String? = null,
    val photoCount: Int,
)

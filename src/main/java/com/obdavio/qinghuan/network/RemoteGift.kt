/*
 * Holds one gift's fields as an immutable value; weight and effectivePrice are nullable and
 * default to null, so callers may omit them.
 */
package com.obdavio.qinghuan.network

data class RemoteGift(
    val id: String,
    val name: String,
    val price: Double,
    val weight: Int? = null,
    val effectivePrice: Double? = null,
    val imageUrl: String,
    val animationUrl: String = "",
    val animationType: String = "none"
)

/*
 * Groups the im and trtc credentials with one top-level expiresAtSeconds value.
 */
package com.obdavio.qinghuan.network

data class TencentBootstrap(
    val im: TencentClientCredential,
    val trtc: TencentClientCredential,
    val expiresAtSeconds: Long
)

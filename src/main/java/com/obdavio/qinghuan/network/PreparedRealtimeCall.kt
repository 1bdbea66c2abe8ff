/*
 * Pairs a non-null RealtimeCall with the client credential held in trtc.
 */
package com.obdavio.qinghuan.network

data class PreparedRealtimeCall(
    val call: RealtimeCall,
    val trtc: TencentClientCredential,
)

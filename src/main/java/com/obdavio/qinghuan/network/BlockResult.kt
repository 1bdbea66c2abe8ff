/*
 * Holds a blocked flag together with a nullable blackCount, which may be absent.
 */
package com.obdavio.qinghuan.network

data class BlockResult(val blocked: Boolean, val blackCount: Int?)

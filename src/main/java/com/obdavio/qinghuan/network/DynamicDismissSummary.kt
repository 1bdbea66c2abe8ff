/*
 * Wraps a single dismissedCount; as a data class it compares by that value alone.
 */
package com.obdavio.qinghuan.network

data class DynamicDismissSummary(
    val dismissedCount: Int,
)

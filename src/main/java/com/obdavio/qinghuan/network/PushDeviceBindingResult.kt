/*
 * Holds a push device binding's outcome, with its update time in seconds.
 */
package com.obdavio.qinghuan.network

data class PushDeviceBindingResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val active: Boolean,
    val updatedAtSeconds: Long,
)

/*
 * Holds a safety event linked to a report record, with its read state.
 */
package com.obdavio.qinghuan.network

data class RemoteSafetyEvent(
    val eventId: String,
    val eventType: String,
    val reportRecordId: String,
    val createdAtSeconds: Long,
    val summary: String,
    val read: Boolean,
)

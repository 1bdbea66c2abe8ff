/*
 * Holds one page of safety records with paging totals, report and feedback counts, and a flag for
 * whether contact is supported.
 */
package com.obdavio.qinghuan.network

internal data class SafetyRecordPage(
    val records: List<RemoteSafetyRecord>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int,
    val reportCount: Int,
    val feedbackCount: Int,
    val contactSupported: Boolean,
)

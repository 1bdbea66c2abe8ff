/*
 * Holds one remote safety record, where every field after reply has a default: empty strings, zero
 * attachments, an empty evidence list, and "submitted" for direction.
 */
package com.obdavio.qinghuan.network

/**
 * Being a data class, equality and copy cover every field, including the evidence URL list.
 */
data class RemoteSafetyRecord(
    val id: String,
    val clientRequestId: String,
    val kind: String,
    val targetLabel: String,
    val category: String,
    val status: String,
    val createdAt: String,
    val reply: String,
    val contact: String = "",
    val content: String = "",
    val attachmentCount: Int = 0,
    val updatedAt: String = "",
    val direction: String = "submitted",
    val reporterId: String = "",
    val reporterNickname: String = "",
    val evidenceUrls: List<String> = emptyList(),
)

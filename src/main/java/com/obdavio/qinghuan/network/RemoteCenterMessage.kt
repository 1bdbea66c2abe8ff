package com.obdavio.qinghuan.network

/**
 * Message-center entry with optional person and source fields; read is the only mutable property.
 */
data class RemoteCenterMessage(val id: String, val category: String, val content: String, val timeLabel: String, var read: Boolean, val person: RemotePerson?, val sourceId: String, val sourceType: String, val sourceImage: String, val sourceContent: String)

/*
 * Holds review, notice and like unread counts, with matching preview and time strings that default
 * to empty.
 */
package com.obdavio.qinghuan.network

data class MessageSummary(
    val reviewUnread: Int,
    val noticeUnread: Int,
    val likeUnread: Int,
    val reviewPreview: String = "",
    val reviewTime: String = "",
    val noticePreview: String = "",
    val noticeTime: String = "",
    val likePreview: String = "",
    val likeTime: String = ""
)

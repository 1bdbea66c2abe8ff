/*
 * Holds a list of RemoteConversation items and a total count, with no page number or cursor.
 */
package com.obdavio.qinghuan.network

data class ConversationPage(val conversations: List<RemoteConversation>, val total: Int)

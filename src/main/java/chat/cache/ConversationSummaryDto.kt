package chat.cache

import com.obdavio.qinghuan.network.RemoteConversation

/** A conversation summary as the conversation list shows it. */
typealias ConversationSummaryDto = RemoteConversation

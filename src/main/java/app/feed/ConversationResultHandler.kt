package app.feed

import com.obdavio.qinghuan.network.RemoteConversation

/** Receives the conversation list once the locally cached read state has been merged into it. */
interface ConversationResultHandler : (List<RemoteConversation>) -> Unit {
    fun onResult(conversations: List<RemoteConversation>) = invoke(conversations)
}

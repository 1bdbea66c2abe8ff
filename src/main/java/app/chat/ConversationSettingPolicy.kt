package app.chat

import com.obdavio.qinghuan.network.RemoteConversationSetting

/** When the server's echoed conversation setting confirms the one that was sent. */
object ConversationSettingPolicy {
    @JvmStatic
    fun matches(sent: RemoteConversationSetting, echoed: RemoteConversationSetting): Boolean =
        sent.peerUserId == echoed.peerUserId &&
            sent.remarkName == echoed.remarkName &&
            sent.muted == echoed.muted &&
            sent.pinned == echoed.pinned
}

package conversationsettings

import com.obdavio.qinghuan.network.RemoteConversationSetting

/** A server setting answers a request when remark, mute and pin are the ones asked for. */
object ConversationSettingMatcher {
    @JvmStatic
    fun matches(requested: RemoteConversationSetting, result: RemoteConversationSetting): Boolean =
        requested.peerUserId == result.peerUserId &&
            requested.remarkName.trim() == result.remarkName.trim() &&
            requested.muted == result.muted &&
            requested.pinned == result.pinned
}

/*
 * Pairs a request id with the RemoteConversationSetting it prepares.
 */
package app.chat

import com.obdavio.qinghuan.network.RemoteConversationSetting

data class PendingConversationSetting(
    val requestId: String,
    val setting: RemoteConversationSetting
)

/*
 * Supplies values for ChatSettingsActivity by kind: 0 reloads, 1 shows a confirm dialog for
 * clearing local chat records with the peer, and 2 to 6 build a new repository, API client, person
 * id, setting store or blacklist controller on every call.
 */
package app.chat

import com.obdavio.qinghuan.chat.ChatSettingsActivity
import com.obdavio.qinghuan.network.QinghuanApiClient
import app.actions.DialogClickListener
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import app.settings.BlacklistController
import chat.cache.ChatSyncRepository

class ChatSettingsProvider(
    private val activity: ChatSettingsActivity,
    private val kind: Int
) : Function0<Any?> {

    override fun invoke(): Any? = when (kind) {
        0 -> activity.reload()
        1 -> {
            // Kind 1 throws IllegalArgumentException when no peer is set.
            val peer = requireNotNull(activity.peer)
            StyledDialog(
                activity,
                DialogSpec(
                    "清理与${peer.displayName}的聊天记录？",
                    "本机保存的文字、图片和语音记录将被删除。",
                    null,
                    null,
                    -1,
                    null,
                    "确认清空",
                    DialogClickListener(activity, peer, 7),
                    "取消",
                    null,
                    true,
                    true,
                    null
                )
            ).show()
        }
        2 -> ChatSyncRepository(activity)
        3 -> QinghuanApiClient(activity)
        // A missing person_id extra yields an empty string, not null.
        4 -> activity.intent.getStringExtra("person_id").orEmpty()
        5 -> ConversationSettingStore(activity)
        else -> BlacklistController(activity)
    }
}

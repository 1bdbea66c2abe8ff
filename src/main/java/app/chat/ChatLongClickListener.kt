/*
 * Handles long presses on chat and conversation items, with mode deciding what subject and extra
 * are. Modes 0 to 3 expect a ChatActivity and a ChatMessage, open the message menu and consume the
 * press. Any other mode expects a MessagesScreen and a Conversation and offers to pin or unpin
 * that conversation.
 */
package app.chat

import android.view.View
import android.widget.Toast
import app.feed.Conversation
import app.feed.ConversationActionListener
import app.feed.MessagesScreen
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.chat.ChatActivity

class ChatLongClickListener(
    val subject: Any,
    val extra: Any,
    val mode: Int,
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean = when (mode) {
        0 -> {
            val targetScreen = subject as ChatActivity
            val selectedMessage = extra as ChatMessage
            targetScreen.showMessageActions(selectedMessage)
            true
        }

        1 -> {
            val targetScreen = subject as ChatActivity
            val selectedMessage = extra as ChatMessage
            targetScreen.showMessageActions(selectedMessage)
            true
        }

        2 -> {
            val targetScreen = subject as ChatActivity
            val selectedMessage = extra as ChatMessage
            targetScreen.showMessageActions(selectedMessage)
            true
        }

        3 -> {
            val targetScreen = subject as ChatActivity
            val selectedMessage = extra as ChatMessage
            targetScreen.showMessageActions(selectedMessage)
            true
        }

        else -> {
            val messagesScreen = subject as MessagesScreen
            val conversation = extra as Conversation
            // In manage mode the press is not consumed: false is returned and nothing is shown.
            if (!messagesScreen.manageMode) {
                val activity = messagesScreen.activity
                // A non-blank lastLoadedText blocks the dialog and shows only a please-wait toast;
                // the press is still consumed.
                if (messagesScreen.lastLoadedText.isNotBlank()) {
                    Toast.makeText(activity, "会话置顶状态正在提交，请稍候", Toast.LENGTH_SHORT).show()
                } else {
                    val label = ByteHexFormatter.displayLabel(conversation.person.displayName, conversation.remarkName)
                    // The action label and body text follow the current pinned state, so a pinned
                    // conversation offers 取消置顶 (unpin). Confirming goes to
                    // ConversationActionListener in mode 1.
                    val pinned = conversation.pinned
                    val actionLabel = if (pinned) "取消置顶" else "置顶"
                    val bodyText = if (pinned) "该会话当前已置顶。" else "置顶后会话将显示在最近聊天顶部。"
                    val callback = ConversationActionListener(messagesScreen, conversation, 1)
                    StyledDialog(activity, DialogSpec(
                        "与${label}的会话", bodyText, null, null, -1, null, actionLabel,
                        callback, "取消", null, true, true, null,
                    ),
                    ).show()
                }
                true
            } else {
                false
            }
        }
    }
}

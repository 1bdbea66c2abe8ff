/*
 * Runs one deferred input or scroll action on ChatActivity, chosen by mode. Mode 0 hides the
 * keyboard and mode 1 confirms pending media for the current peer. Modes 3 and 4 scroll to the
 * bottom without animation, and 2, 5 and any other value ask the input method to show the keyboard
 * for the input field.
 */
package app.chat

import android.content.Context
import android.view.inputmethod.InputMethodManager
import chatflow.MediaMessageSender
import com.obdavio.qinghuan.chat.ChatActivity

class ChatInputRunnable(
    val activity: ChatActivity,
    val mode: Int,
) : Runnable {
    override fun run() = when (mode) {
        0 -> activity.hideKeyboard()

        1 -> {
            // Nothing happens when there is no peer, when the peer has no personId, or when
            // resolveTarget finds no target for it.
            val peerId = activity.peer?.personId
            peerId?.let { personId ->
                val target = (activity.mediaSenderLazy.value as MediaMessageSender).pendingForPeer(personId)
                target?.let(activity::showPendingMediaDialog)
            }
            Unit
        }

        2 -> {
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputManager?.showSoftInput(activity.binding.inputField, InputMethodManager.SHOW_IMPLICIT)
            Unit
        }

        3 -> activity.scrollToBottom(false)

        4 -> activity.scrollToBottom(false)

        5 -> {
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputManager?.showSoftInput(activity.binding.inputField, InputMethodManager.SHOW_IMPLICIT)
            Unit
        }

        else -> {
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputManager?.showSoftInput(activity.binding.inputField, InputMethodManager.SHOW_IMPLICIT)
            Unit
        }
    }
}

/*
 * Routes clicks from many chat-screen buttons through one listener, chosen by an integer action
 * code. When the listener has a peer, a click only launches another screen for that peer. Without
 * a peer, codes 0 to 7 call straight into ChatActivity to load history, close, show the intimacy
 * dialog, send, toggle voice input, pick media or toggle the emoji panel. Any other code refreshes
 * the emoji panel.
 */
package app.chat

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.call2.CallMode
import app.feed.HomePerson
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.chat.ChatSettingsActivity
import com.obdavio.qinghuan.gift.GiftStoreActivity
import app.ui.widget.DialogSpec
import dialog.PermissionScene
import app.ui.widget.StyledDialog
import app.glide.PickedMediaUtils
import permission.PermissionHelper

class ChatActionClickListener(
    val activity: ChatActivity,
    val action: Int
) : View.OnClickListener {
    /** The chat's peer; set only by the three-argument form. */
    private var peer: HomePerson? = null

    /**
     * The form ChatActivity builds for its header and composer buttons: action 0 opens the chat
     * settings, 1 the gift store and 2 a video call, each for [peer].
     */
    constructor(activity: ChatActivity, peer: HomePerson, action: Int) : this(activity, action) {
        this.peer = peer
    }

    override fun onClick(view: View) {
        // The same code means different things in the two forms (0 is chat settings here and
        // history below), so the early return keeps the peer form out of the second switch. Every
        // code other than 0 and 1 starts a video call.
        peer?.let { target ->
            activity.startActivity(
                when (action) {
                    0 -> Intent(activity, ChatSettingsActivity::class.java).putExtra("person_id", target.id)
                    1 -> Intent(activity, GiftStoreActivity::class.java).putExtra("target_person", target)
                    else -> Intent(activity, CallActivity::class.java)
                        .putExtra("person_id", target.id)
                        .putExtra("mode", CallMode.VIDEO.name)
                },
            )
            return
        }
        when (action) {
            // Code 0 pages back from the activity's earlierCursor, while code 1 calls loadHistory
            // with no cursor argument.
            0 -> activity.loadHistory(activity.earlierCursor)
            1 -> activity.loadHistory()
            2 -> activity.finish()
            // The intimacy dialog is offered only while neither side has blocked the other;
            // otherwise a short toast is shown.
            3 -> if (!activity.blacklistedByMe && !activity.blockedByPeer) {
                val status = activity.peerIntimacy
                // With no status loaded yet, this tap only asks the activity to fetch it and shows
                // nothing.
                if (status == null) {
                    activity.loadRelationshipStatus()
                } else {
                    // One line per level: levels 1 and 2 named A and B give "Lv1 A" and "Lv2 B" on
                    // separate lines.
                    val levels = status.levels.joinToString("\n") { level ->
                        "Lv${level.level} ${level.levelName}"
                    }
                    val title = "Lv${status.currentLevel.level} ${status.currentLevel.levelName}"
                    // Values pass through ChatActivity.formatNumber, and the progress value is
                    // followed by a percent sign. The close-friend level and threshold come next,
                    // then the full level list.
                    val message = "当前亲密度：${ChatActivity.formatNumber(status.intimacyValue)}" +
                        "\n当前等级进度：${ChatActivity.formatNumber(status.currentLevel.progress)}" +
                        "%\n达到 Lv${status.closeFriendLevel} ${status.closeFriendLevelName}" +
                        "（${ChatActivity.formatNumber(status.closeFriendThreshold)}" +
                        "）后成为密友\n\n全部等级\n$levels"
                    // Only the title, the message and one button label are filled in; the other
                    // positional fields are null, -1 or true.
                    StyledDialog(
                        activity,
                        DialogSpec(
                            title, message, null, null, -1, null, "知道了",
                            null, null, null, true, true, null
                        )
                    ).show()
                }
            } else {
                Toast.makeText(activity, "已经加入黑名单", Toast.LENGTH_SHORT).show()
            }
            4 -> activity.sendInputText()
            5 -> {
                val peer = activity.peer
                if (peer != null) {
                    // Leaving voice mode is not gated by canSendMedia; only entering is. Entering
                    // also needs RECORD_AUDIO, which is requested through PermissionHelper when it
                    // is not yet granted, and the helper's callback then enters voice mode.
                    if (activity.voiceMode) {
                        activity.exitVoiceMode(true)
                    } else if (activity.canSendMedia(peer.id)) {
                        if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            activity.enterVoiceMode()
                        } else {
                            PermissionHelper.request(activity, PermissionScene.MICROPHONE_CHAT) {
                                activity.enterVoiceMode()
                            }
                        }
                    }
                }
            }
            6 -> {
                val peer = activity.peer
                // The picker opens only for a peer the activity allows media for, and the picked
                // media goes to a ChatMediaCallback for that peer.
                if (peer != null && activity.canSendMedia(peer.id)) {
                    PickedMediaUtils.launchPickerWithPermission(activity, 1, ChatMediaCallback(activity, peer, 2))
                }
            }
            // A visible emoji panel is closed and focus goes back to the input. Posting
            // ChatInputRunnable defers its work until this click has been handled.
            7 -> if (activity.binding.emojiPanel.visibility == View.VISIBLE) {
                activity.hideAccessoryPanel()
                activity.binding.inputEdit.requestFocus()
                activity.binding.inputEdit.post(ChatInputRunnable(activity, 6))
            } else {
                // Opening the panel first leaves voice mode (passing false, unlike code 5) and
                // hides the keyboard. It then shows the panel and marks the emoji button active.
                if (activity.voiceMode) {
                    activity.exitVoiceMode(false)
                }
                activity.hideKeyboard()
                activity.binding.emojiPanel.visibility = View.VISIBLE
                activity.refreshEmojiPanel(false)
                activity.setEmojiButtonActive(true)
            }
            else -> activity.refreshEmojiPanel(true)
        }
    }
}

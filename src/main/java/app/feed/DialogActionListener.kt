/*
 * Handles taps on dialog buttons and list items, with kind choosing the action and the three
 * untyped fields cast to what that action needs. The actions are starting a call, passing a picker
 * choice to a callback, submitting a real-name review, changing a block state, acting on a chat
 * message, or revoking it. The chat-message branch builds a confirmation dialog whose positive
 * button is another listener of this class with kind 5, which falls into the revoke branch. The
 * submit, block and revoke branches each check a busy flag or a seen-id set first, so a repeated
 * tap sends no second request.
 */
package app.feed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.NumberPicker
import android.widget.Toast
import app.call2.CallMode
import app.chat.ChatMessage
import app.settings.BlacklistController
import app.tasks.CallbackDispatcher
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import callbacks.ActionResultCallback
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteBlacklistEntry
import com.obdavio.qinghuan.profile.RealNameVerificationActivity
import com.obdavio.qinghuan.settings.SafetySettingsActivity
import f1.StringUtils
import prefs.StringFormatter
import feed.ApiResultHandler
import com.obdavio.qinghuan.network.ApiResult

class DialogActionListener(
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val c = primary as EncounterController
                val b = secondary as HomePerson
                val d = tertiary as CallMode
                // The call screen receives the person id and the mode's enum name as extras.
                c.activity.startActivity(
                    Intent(
                        c.activity,
                        CallActivity::class.java
                    ).putExtra("person_id", b.personId).putExtra("mode", d.name)
                )
            }
            1 -> {
                val k = primary as (Any?) -> Unit
                val e = secondary as List<*>
                val d = tertiary as NumberPicker
                // The picker's current value is used as the list index, so a picker value of 2
                // passes e[2] to the callback. This relies on the picker's range matching the
                // list's indices.
                k(e[d.value])
            }
            2 -> {
                val c = primary as RealNameVerificationActivity
                val b = secondary as String
                val d = tertiary as String
                // The flag is set before rebuildForm so the busy state shows and repeated taps send
                // no second review request.
                if (!c.submitting) {
                    c.submitting = true
                    c.rebuildForm()
                    QinghuanApiClient.fromAssets(c).submitRealNameReview(
                        b,
                        d,
                        CallbackDispatcher(c, 8)
                    )
                }
            }
            3 -> {
                val c = primary as SafetySettingsActivity
                val e = secondary as HomePerson
                val d = tertiary as RemoteBlacklistEntry
                // blacklistUpdating blocks a second update while one runs, and the section is
                // redrawn first so the busy state shows. The result goes to an ApiResultHandler of
                // kind 9 that holds the entry and the person.
                if (!c.blacklistUpdating) {
                    c.blacklistUpdating = true
                    c.renderSection()
                    (c.blacklistRepository as BlacklistController).updateBlockState(
                        e.personId,
                        ApiResultHandler(c, d, e, 9) as (ApiResult<Unit>) -> Unit
                    )
                }
            }
            4 -> {
                val k = primary as Array<String>
                val c = secondary as ChatActivity
                val m = tertiary as ChatMessage
                // which is the tapped item's index in k, and the label found there selects the
                // action.
                val d = k[which]
                if (d == "复制") {
                    val value =
                        c.getSystemService("clipboard") as? ClipboardManager
                    value?.setPrimaryClip(ClipData.newPlainText("清欢消息", m.content))
                        ?.also {
                            Toast.makeText(c, "消息已复制", Toast.LENGTH_SHORT).show()
                        }
                } else if (d == "撤回消息" && m.mine && m.canRevoke) {
                    // Synced messages have ids of the form server-<number>. removePrefix returns
                    // the id unchanged when the prefix is absent, so an unchanged id means the
                    // message has not been synced yet.
                    val serverMessageId = m.id.removePrefix("server-")
                    // What remains must be a positive integer with no leading zero. server-42
                    // yields 42 and passes, while server-042 or an id without the prefix shows the
                    // not-synced toast instead of the dialog.
                    if (serverMessageId == m.id || !StringFormatter.matchesPattern(
                            "^[1-9][0-9]*$",
                            serverMessageId
                        )
                    ) {
                        Toast.makeText(c, "消息尚未完成同步，暂不能撤回", Toast.LENGTH_SHORT).show()
                    } else StyledDialog(
                        c,
                        DialogSpec(
                            "撤回消息？",
                            "撤回后，对方聊天记录中的这条消息也会显示为已撤回。",
                            null,
                            null,
                            -1,
                            null,
                            "撤回",
                            DialogActionListener(c, m, serverMessageId, 5),
                            "取消",
                            null,
                            true,
                            true,
                            null
                        )
                    ).show()
                }
            }
            else -> {
                val c = primary as ChatActivity
                val b = secondary as ChatMessage
                val d = tertiary as String
                // Set.add returns false for an id already present, so a second confirmation for
                // the same message sends no further revoke. The request carries the numeric server
                // id, and its result reaches an ActionResultCallback of kind 21.
                if (c.loadedMessageIds.add(b.id)) c.apiClient.revokeChatMessage(
                    StringUtils.newRequestId("toString(...)"),
                    c.peerId.value as String,
                    d,
                    ActionResultCallback(c, b, 21)
                )
            }
        }
    }
}

/*
 * Dispatches three chat media callbacks on kind: 0 handles the upload result, 1 applies the cached
 * snapshot written after a confirmed send, and any other value takes picked URIs, deletes all but
 * the first and starts compressing that one on a background thread.
 */
package app.chat

import android.net.Uri
import android.widget.Toast
import androidx.emoji2.text.l_2
import app.feed.HomePerson
import app.glide.PickedMediaUtils
import messages.inbox.SessionStore
import chat.cache.CachedChatSnapshot
import chatflow.MediaMessageSender
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.MediaSendResult

class ChatMediaCallback(
    private val activity: ChatActivity,
    private val target: HomePerson,
    private val kind: Int
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        val a = activity
        val c = target
        when (kind) {
            0 -> {
                val result = value as ApiResult<*>
                a.setMediaSending(false)
                when (result) {
                    is ApiResult.Success -> a.mergeRemoteMessage((result.value as MediaSendResult).message)
                    is ApiResult.Failure -> {
                        // The retry hint is appended only while the sender still holds a pending
                        // request for this peer; otherwise the toast shows just the error message.
                        val retryHint = if (
                            (a.mediaSenderLazy.value as MediaMessageSender).pendingForPeer(c.personId) != null
                        ) {
                            "；原请求已保留，可再次点击图片或语音重试"
                        } else {
                            ""
                        }
                        Toast.makeText(
                            a,
                            result.error.userMessage + retryHint,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            1 -> {
                val snapshot = value as CachedChatSnapshot?
                if (a.isFinishing || a.isDestroyed) return
                // A null snapshot means the platform confirmed the message but the local cache
                // write failed, so the error is shown and history is requested again.
                if (snapshot == null) {
                    a.loadError = "消息已由平台确认，但写入本机缓存失败"
                    a.renderMessages(true)
                    a.loadHistory()
                    return
                }
                a.applyHistoryPage(snapshot)
                a.historyLoaded = true
                a.loadError = ""
                // The per-peer session entry is cleared only after a stored snapshot has been
                // applied.
                SessionStore(a).clear(c.personId)
                a.renderMessages(true)
            }
            else -> {
                val toRemove = value as List<*>
                // For [u1, u2, u3], u2 and u3 are deleted and u1 is sent; an empty list deletes
                // nothing and returns before sending is flagged.
                val uri = toRemove.firstOrNull() as Uri?
                toRemove.drop(1).forEach {
                    PickedMediaUtils.deletePickedFile(a, it as Uri)
                }
                if (uri == null) return
                a.setMediaSending(true)
                Thread(
                    l_2(a, c, uri, 17),
                    "qinghuan-chat-image-compress"
                ).start()
            }
        }
    }
}

/*
 * Applies the results of the chat screen's asynchronous loads to ChatActivity. Each instance
 * carries the activity, the id of the request it answers and a mode that selects the expected
 * result: cached history, peer details, the signed-in user, relationship status, quick-phrase
 * settings or the emoji catalog. Every branch first passes requestId to the matching slot's
 * complete and drops the result if that returns false. All but the emoji branch then stop if the
 * activity is finishing or destroyed, before touching any views.
 */
package app.chat

import sollatix.PersonCache
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.feed.ClickDispatcher
import app.auth.AuthSessionStore
import app.chat.ChatInputClickListener as ChatClickListener
import chat.cache.CachedChatSnapshot
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.EmojiPackageCatalog
import com.obdavio.qinghuan.network.RemoteSollatixSettings
import com.obdavio.qinghuan.network.RemotePerson
import com.obdavio.qinghuan.network.RemoteRelationshipStatus
import com.obdavio.qinghuan.people.UserProfileActivity

/**
 * The mode must match the runtime type of the value given to invoke, because each branch casts to
 * its type at once; for ApiResult that cast checks only the raw class.
 */
class ChatActivityCallback(
    val activity: ChatActivity,
    val requestId: Long,
    val mode: Int,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (mode) {
            0 -> {
                val cached = value as CachedChatSnapshot?
                if (!activity.presenceSlot.complete(requestId)) return Unit
                if (activity.isFinishing || activity.isDestroyed) return Unit
                activity.localLoading = false
                // A null snapshot merges nothing, but the list is still rendered and loadMessages
                // is still called.
                cached?.let {
                    activity.applyHistoryPage(it)
                    activity.historyLoaded = true
                }
                activity.renderMessages(scrollToEnd = true)
                activity.loadHistory()
            }

            1 -> {
                val result = value as ApiResult<RemotePerson>
                if (!activity.peerDetailSlot.complete(requestId)) return Unit
                // This flag is cleared before the finishing check, so it resets even when the
                // result is then dropped; mode 0 clears its flag only after that check.
                activity.peerDetailLoading = false
                if (activity.isFinishing || activity.isDestroyed) return Unit
                if (result is ApiResult.Success) {
                    activity.peer = PersonCache.cachePerson(result.value)
                    activity.binding.nameView.text = activity.peer!!.displayName
                    activity.binding.statusView.text =
                        if (activity.peer!!.online) "● 在线" else "• 离线"
                    activity.renderMessages(scrollToEnd = false)
                }
                // A pending profile-open request is consumed whatever the outcome. It reads peer
                // as it is now, so after a failed load a peer from an earlier success still opens
                // the profile. The toast shows only when there is no personId and the load failed.
                if (activity.peerRefreshRequested) {
                    activity.peerRefreshRequested = false
                    val personId = activity.peer?.personId
                    if (personId != null) {
                        activity.startActivity(
                            Intent(activity, UserProfileActivity::class.java)
                                .putExtra("person_id", personId),
                        )
                    } else if (result is ApiResult.Failure) {
                        Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }

            2 -> {
                val result = value as ApiResult<AuthUser>
                if (!activity.profileSlot.complete(requestId)) return Unit
                activity.profileLoading = false
                if (activity.isFinishing || activity.isDestroyed) return Unit
                if (result is ApiResult.Success) {
                    // Messages are re-rendered, keeping their scroll position, only when
                    // updateUser returns true.
                    val updated = (activity.authManagerLazy.value as AuthSessionStore).updateUser(result.value)
                    if (updated) {
                        activity.renderMessages(scrollToEnd = false)
                    } }
            }

            3 -> {
                val result = value as ApiResult<RemoteRelationshipStatus>
                if (!activity.relationshipSlot.complete(requestId)) return Unit
                activity.relationshipLoading = false
                if (activity.isFinishing || activity.isDestroyed) return Unit
                // Failure clears the intimacy data and stores the error text but leaves the two
                // block flags as they were; refreshIntimacyLabel runs either way.
                when (result) {
                    is ApiResult.Success -> {
                        activity.peerIntimacy = result.value
                        activity.blacklistedByMe = result.value.blockedByMe
                        activity.blockedByPeer = result.value.blockedByPeer
                        activity.intimacyError = ""
                    }

                    is ApiResult.Failure -> {
                        activity.peerIntimacy = null
                        activity.intimacyError = result.error.userMessage
                    }
                }
                activity.updateIntimacyLabel()
            }

            4 -> {
                val result = value as ApiResult<RemoteSollatixSettings>
                if (!activity.sollatixSlot.complete(requestId)) return Unit
                activity.sollatixLoaded = false
                if (activity.isFinishing || activity.isDestroyed) return Unit
                activity.sollatixRetry = true
                val quickPhrases = when (result) {
                    is ApiResult.Success -> result.value.quickPhrases
                    is ApiResult.Failure -> emptyList()
                }
                activity.recentStickers = quickPhrases
                // A failed load counts as no phrases. Phrases are trimmed, blanks are dropped,
                // duplicates are removed and at most three are kept, so [" hi ", "hi", "", "a",
                // "b", "c"] becomes [hi, a, b].
                val sanitized = quickPhrases.map(String::trim)
                    .filter(String::isNotBlank)
                    .distinct()
                    .take(3)
                // Clearing first makes a repeated result replace the chips rather than add to
                // them; the row is hidden when no phrase is left.
                activity.binding.quickPhraseContainer.removeAllViews()
                activity.binding.quickPhraseRow.visibility =
                    if (sanitized.isEmpty()) View.GONE else View.VISIBLE
                val quickScroll = activity.binding.quickPhraseScroll
                quickScroll.visibility = View.VISIBLE
                activity.binding.quickPhraseMore.setOnClickListener(ClickDispatcher(activity, sanitized, 26))
                sanitized.forEach { phrase ->
                    val chip = TextView(activity).apply {
                        text = phrase
                        gravity = Gravity.CENTER
                        minHeight = activity.dp(40)
                        minWidth = activity.dp(72)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        setPadding(activity.dp(16), 0, activity.dp(16), 0)
                        setTextColor(Color.WHITE)
                        textSize = 13f
                        setBackgroundResource(R.drawable.chat_quick_phrase_background)
                        contentDescription = "直接发送常用语：$phrase"
                        isClickable = true
                        isFocusable = true
                        setOnClickListener(ChatClickListener(activity, phrase, 0))
                    }
                    // Chips are 40dp high with 4dp margins on each side, so neighbouring chips sit
                    // 8dp apart.
                    activity.binding.quickPhraseContainer.addView(
                        chip,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            activity.dp(40),
                        ).apply {
                            marginStart = activity.dp(4)
                            marginEnd = activity.dp(4)
                        },
                    )
                } }

            else -> {
                val result = value as ApiResult<EmojiPackageCatalog>
                if (!activity.emojiSlot.complete(requestId)) return Unit
                activity.emojiSyncing = false
                when (result) {
                    is ApiResult.Success -> {
                        activity.emojiCatalog = result.value
                    }

                    is ApiResult.Failure -> {
                        activity.emojiCatalog = null
                        activity.emojiSyncError = result.error.userMessage
                    }
                }
                // The panel is redrawn only if it is open. A __sticker_loading__ category is
                // swapped for the first category key of a successful catalog. On failure, or with
                // no categories, the placeholder stays, and any other category is shown again as
                // it was.
                if (activity.binding.emojiPanel.visibility == View.VISIBLE) {
                    val panelCategory = when (activity.emojiPanelCategory) {
                        "__sticker_loading__" -> (result as? ApiResult.Success)
                            ?.value
                            ?.categories
                            ?.firstOrNull()
                            ?.key
                            ?: activity.emojiPanelCategory
                        else -> activity.emojiPanelCategory
                    }
                    activity.showEmojiPanel(panelCategory)
                }
            }
        }
        return Unit
    }
}

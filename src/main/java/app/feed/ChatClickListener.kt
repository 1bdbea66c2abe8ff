/*
 * Handles clicks for several chat and social screens in one listener, where kind decides how
 * target, item and extra are cast and which action runs. The actions are toggling a post like,
 * greeting or opening a chat from a home card, reading a center message or opening a profile,
 * toggling follow, playing or loading a voice clip, and saving a conversation remark. Several
 * branches set a busy flag or disable a view before starting an asynchronous request, so repeated
 * taps are ignored; this listener only sets those flags and hands results to the callback objects
 * it creates.
 */
package app.feed

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.chat.ChatMessage
import app.chat.ConversationSettingRules
import app.endpoint.EndpointState
import app.events.ResultCallback
import app.social.FollowToggle
import lf.ActivityUtils
import app.util3.ChatNavigator
import app.util3.ExceptionReporter
import chat.cache.Failure
import chat.cache.VoiceMediaLoadTask
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.chat.ChatSettingsActivity
import com.obdavio.qinghuan.messages.MessageCenterActivity
import com.obdavio.qinghuan.network.RemoteCenterMessage
import com.obdavio.qinghuan.network.RemoteConversationSetting
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.ui.HeartbeatImageView

/**
 * The three constructor values change meaning with kind; a wrong combination throws
 * ClassCastException when the click arrives.
 */
class ChatClickListener(
    private val target: Any?,
    private val item: Any?,
    private val extra: Any?,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // Disables the like button before the request so a second tap cannot send another
            // toggle; the liked state is read before the request and passed to DynamicLikeCallback
            // with the binding and controller.
            0 -> {
                val binding = target as ExceptionReporter
                val post = item as DynamicPost
                val controller = extra as DynamicFeedController
                (binding.likeButton as LinearLayout).isEnabled = false
                val wasLiked = post.liked
                controller.apiClient.toggleDynamicLike(
                    post.postId,
                    DynamicLikeCallback(binding, post, wasLiked, controller),
                )
            }

            // A person already in pendingGreets goes straight to the chat; otherwise the status
            // check decides between greeting and opening the chat. Without a session the owner id
            // falls back to 0.
            1 -> {
                val controller = target as HomeController
                val person = item as HomePerson
                val binding = extra as ExceptionReporter
                val pending = controller.pendingGreets
                val personId = person.id
                if (!pending.contains(personId)) {
                    val ownerId = controller.authStore.loadSession()?.user?.id ?: 0L
                    // Not greeted yet: send a greeting instead of opening the chat.
                    if (!controller.sollatixRepository.checkSollatixStatus(ownerId, personId)) {
                        // greetedIds.add returns false when the id is already present, so a
                        // repeated tap on the same person does nothing.
                        if (!controller.greetedIds.add(personId)) {
                            return
                        }
                        pending.add(personId)
                        val greetButton = binding.greetButton as HeartbeatImageView
                        // Shows the greet state at once, before the asynchronous status check
                        // answers through GreetCallback.
                        HomeController.bindGreet(greetButton, person, false, true)
                        controller.sollatixController.checkSollatixStatus(
                            personId,
                            GreetCallback(controller, person, binding, 1),
                        )
                        return
                    }
                }
                ChatNavigator.openChat(controller.activity, personId)
            }

            // Ignored while input is locked or when no person is attached. A read message opens
            // the profile; an unread one locks input, refreshes the header and marks the message
            // read, and MessageReadCallback receives the person id.
            2 -> {
                val activity = target as MessageCenterActivity
                val person = item as HomePerson?
                val message = extra as RemoteCenterMessage
                if (!activity.inputLocked && person != null) {
                    val personId = person.id
                    if (message.read) {
                        activity.startActivity(
                            Intent(activity, UserProfileActivity::class.java)
                                .putExtra("person_id", personId),
                        )
                    } else {
                        activity.inputLocked = true
                        activity.updateHeader()
                        activity.apiClient.readCenterMessage(
                            message.id,
                            MessageReadCallback(activity, message, personId, 2),
                        )
                    }
                }
            }

            // A null following value ignores the click; isTogglingFollow blocks a second request,
            // and the follow view is redrawn with the toggled person before the server answers.
            3 -> {
                val following = target as Boolean?
                val activity = item as UserProfileActivity
                val person = extra as HomePerson
                if (following != null) {
                    if (!activity.isTogglingFollow) {
                        activity.isTogglingFollow = true
                        activity.renderFollow(person, FollowToggle.toggled(person))
                        activity.apiClient.toggleFollow(person.id, ResultCallback(activity, person, 7))
                    }
                }
            }

            // Clicking the clip held in playingUrl toggles it, but only once the player is
            // prepared; clicking any other clip stops the current one, records the new url, view
            // and duration, marks it unprepared and shows it stopped, then starts loading.
            4 -> {
                val activity = target as ChatActivity
                val message = item as ChatMessage
                val label = extra as TextView
                val url = message.content
                val duration = message.duration
                // Same clip: toggle playback; another clip: stop the old one and load the new one.
                if (activity.playingUrl == url) {
                    val player = activity.player
                    if (player != null && activity.playerPrepared) {
                        if (player.isPlaying) {
                            player.pause()
                        } else {
                            player.start()
                        }
                        activity.playingView = label
                        activity.updateVoiceView(label, duration, player.isPlaying)
                    }
                } else {
                    activity.stopVoice()
                    activity.playingUrl = url
                    activity.playingView = label
                    activity.playingDuration = duration
                    activity.playerPrepared = false
                    activity.updateVoiceView(label, duration, false)
                    val peer = activity.peer
                    if (peer != null) {
                        val store = activity.voiceMediaStore
                        val peerUserId = peer.id
                        val expectedContentHash = message.contentHash
                        val expectedMimeType = message.mimeType
                        val expectedSize = message.byteSize
                        val callback = ResultCallback(activity, url, 20)
                        // When the store is closed nothing is loaded and the callback is never
                        // called.
                        if (!store.closed.get()) {
                            // takeIf turns a zero or negative id into null, which is handled like
                            // a missing session.
                            val ownerId = store.cacheStore.currentSession()?.user?.id?.takeIf { it > 0L }
                            if (ownerId != null) {
                                val config = ActivityUtils.endpointConfig(store.appContext)
                                // Loading needs a READY endpoint and a url that the chat-media url
                                // policy accepts against the base url, with m4a as the only
                                // allowed extension.
                                if (config.state == EndpointState.READY &&
                                    TrustedQinghuanUrlPolicy.isSafeChatMediaUrl(url, config.normalizedBaseUrl, setOf("m4a"))
                                ) {
                                    val ownerHash = c_2.s(ownerId)
                                    store.executor.execute(
                                        VoiceMediaLoadTask(
                                            store,
                                            ownerHash,
                                            url,
                                            expectedContentHash,
                                            expectedSize,
                                            peerUserId,
                                            expectedMimeType,
                                            callback,
                                        ),
                                    )
                                    // Returning skips the failure callback below; any earlier
                                    // check that fails falls through to it, so the same
                                    // ResultCallback receives the Failure.
                                    return
                                }
                            }
                            callback.invoke(Failure("语音地址无效或登录状态已失效"))
                        }
                    }
                }
            }

            else -> {
                // A null setting ignores the click. The remark is sanitized by
                // ConversationSettingRules before being copied in, and isSaving blocks a second
                // save while one runs; the status text is cleared and the screen redrawn before
                // the request.
                val setting = target as RemoteConversationSetting?
                val activity = item as ChatSettingsActivity
                val remarkInput = extra as EditText
                if (setting != null) {
                    val updated =
                        setting.copy(remarkName = ConversationSettingRules.sanitizeRemark(remarkInput.text.toString()))
                    if (!activity.isSaving) {
                        activity.isSaving = true
                        activity.statusText = ""
                        activity.render()
                        activity.settingsRepository.updateSetting(
                            updated,
                            ResultCallback(activity, "备注已保存", 23),
                        )
                    }
                }
            }
        }
    }
}

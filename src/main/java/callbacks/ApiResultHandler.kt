/*
 * Routes one asynchronous result to the screen or store that asked for it. Each kind casts owner,
 * extra and the value to its own types, updates that owner's fields, and then redraws, notifies or
 * navigates. Most screen branches check isFinishing and isDestroyed before touching views. Some
 * branches clear their busy flag before that check, or without one, so the flag resets even for a
 * closing screen. Kind 26 gets a database connection as its value rather than a result. Kind 27
 * only passes the result on to the function in extra.
 */
package callbacks

import android.media.MediaPlayer
import android.widget.TextView
import android.widget.Toast
import app.auth.AuthSessionStore
import app.auth.SessionProof
import app.feed.ConversationViewModel
import app.feed.HomeController
import app.feed.HomeImageSlot
import app.feed.HomePerson
import app.ui.widget.showTransientNotice
import app.util2.AppUtils
import chat.cache.CachedMediaIndex
import chat.cache.ChatCacheStore2
import chat.cache.Failure
import chat.cache.Ready
import chat.cache.RecordInsertAdapter
import com.obdavio.qinghuan.SplashActivity
import com.obdavio.qinghuan.auth.ProfileSetupActivity
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.chat.ChatSettingsActivity
import app.chat.ConversationSettingsCache
import com.obdavio.qinghuan.invite.InviteBindActivity
import com.obdavio.qinghuan.match.SpeedMatchActivity
import com.obdavio.qinghuan.messages.MessageCenterActivity
import com.obdavio.qinghuan.network.AccountCancellationApplication
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.FollowResult
import com.obdavio.qinghuan.network.PhotoLikeResult
import com.obdavio.qinghuan.network.ProfileUpdateResult
import com.obdavio.qinghuan.network.RecommendationStatus
import com.obdavio.qinghuan.network.RemoteChargeSettings
import com.obdavio.qinghuan.network.RemoteCenterMessage
import com.obdavio.qinghuan.network.RemoteConversationSetting
import com.obdavio.qinghuan.network.RemotePhoto
import com.obdavio.qinghuan.network.UploadResult
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.profile.ProfileEditActivity
import com.obdavio.qinghuan.profile.ProfilePhotoViewerActivity
import com.obdavio.qinghuan.settings.AccountSecurityActivity
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import app.tasks.CallbackDispatcher
import sollatix.PersonCache

/**
 * One result callback for several screens, chosen by [kind]; [owner] is the screen (or store) and
 * [extra] what the request was sent for. 1 invite-bind screenshot upload, 2 home card image load,
 * 4 conversation pin change, 5 speed-match recheck, 6 notice read, 7 follow toggle, 8 avatar
 * review, 9 photo like, 12 account cancellation, 14 charge settings save, 16 launch session check, 19 profile-setup avatar
 * set, 20 voice clip ready,
 * 23 chat settings remark saved, 26 voice cache index write (run on a database connection), 27 a gift
 * send's result for the gift store's callback [extra].
 */
class ApiResultHandler(
    private val owner: Any?,
    private val extra: Any?,
    private val kind: Int,
) : (Any?) -> Unit {

    /**
     * Same as invoke, for callers that call a named method.
     */
    fun onApiResult(value: Any?) {
        invoke(value)
    }

    /**
     * A kind with no branch here, such as 3 or 10, does nothing. A value, owner or extra of
     * another type than the branch expects throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (kind) {
            // A failed upload resets the inputs with the error message. A successful one submits
            // the uploaded URL as the only screenshot, together with the trimmed nickname.
            1 -> {
                val activity = owner as InviteBindActivity
                val userId = extra as String
                val result = value as ApiResult<UploadResult>
                if (activity.isFinishing || activity.isDestroyed) return
                when (result) {
                    is ApiResult.Failure -> activity.resetInputs(result.error.userMessage)
                    is ApiResult.Success -> activity.apiClient.value.submitBindRecord(
                        userId,
                        activity.nicknameInput.text.toString().trim(),
                        listOf(result.value.url),
                    ) { submitted ->
                        if (activity.isFinishing || activity.isDestroyed) return@submitBindRecord Unit
                        // The submit answer arrives later, so the screen is checked again first.
                        when (submitted) {
                            is ApiResult.Success -> {
                                // Only this success path clears submitting here, just before the
                                // screen closes.
                                activity.submitting = false
                                Toast.makeText(activity, "绑定申请已提交，请等待审核", Toast.LENGTH_SHORT).show()
                                activity.finish()
                            }
                            is ApiResult.Failure -> activity.resetInputs(submitted.error.userMessage)
                        }
                    }
                }
            }

            // Only the Boolean false counts as a failed load. true, null or any other value leaves
            // the person's key in imageKeys.
            2 -> {
                val host = owner as HomeController
                val slot = extra as HomeImageSlot
                // A failed load leaves the seen set, so the next visibility pass loads it again.
                if (value == false) host.imageKeys.remove(slot.person.personId)
            }

            4 -> {
                val page = owner as ConversationViewModel
                val proof = extra as SessionProof
                val result = value as ApiResult<RemoteConversationSetting>
                // Cleared on every reply, before the session check, so a stale reply also ends the
                // pending state.
                page.lastLoadedText = ""
                // A reply for another session changes nothing but the pending mark.
                if (proof.matches(AuthSessionStore(page.activity).loadSession())) {
                    when (result) {
                        is ApiResult.Success -> page.applySetting(result.value)
                        is ApiResult.Failure -> Toast.makeText(page.activity, result.error.userMessage, Toast.LENGTH_SHORT).show()
                    }
                }
                // The list is redrawn in every case, matching session or not, so the cleared mark
                // shows.
                page.renderConversations()
            }

            // Failures and replies that are not dismissed are ignored.
            5 -> {
                val activity = owner as SpeedMatchActivity
                val person = extra as HomePerson
                val result = value as ApiResult<RecommendationStatus>
                if (activity.isFinishing || activity.isDestroyed) return
                // A match the user dismissed elsewhere is replaced by a new match.
                if (result is ApiResult.Success && result.value.dismissed &&
                    activity.matchedPerson?.personId == person.personId
                ) {
                    // Runs only when the reply is for the person still shown. For example, a
                    // dismissed reply for p1 restarts matching only while matchedPerson is p1, not
                    // after the screen moved on to p2.
                    activity.startSpeedMatch(clearPerson = true)
                }
            }

            6 -> {
                val activity = owner as MessageCenterActivity
                val message = extra as RemoteCenterMessage
                val result = value as ApiResult<*>
                // Cleared before any check, so a later tap can send again even after a failure.
                activity.sending = false
                when (result) {
                    is ApiResult.Success -> {
                        // Both the passed message and the list entry with the same id are marked
                        // read, in case they are different objects.
                        message.read = true
                        activity.messages.firstOrNull { it.id == message.id }?.read = true
                    }
                    is ApiResult.Failure -> Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_SHORT).show()
                }
                // The header count and list are redrawn only while the screen is alive.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.updateHeader()
                    activity.renderMessages()
                }
            }

            7 -> {
                val activity = owner as UserProfileActivity
                val person = extra as HomePerson
                val result = value as ApiResult<FollowResult>
                // Cleared before the alive check, so the toggle is free again even on a closing
                // screen.
                activity.isTogglingFollow = false
                if (activity.isFinishing || activity.isDestroyed) return
                val details = PersonCache.profileOf(person)
                when (result) {
                    is ApiResult.Success -> {
                        // Followed and mutual state come from the server. The fans count falls
                        // back to the cached one when the server sends none: cached 10 with target
                        // null gives 10, target 11 gives 11.
                        val updated = details.copy(
                            followed = result.value.followed,
                            mutualFollow = result.value.mutualFollow,
                            fansCount = result.value.targetFansCount ?: details.fansCount,
                        )
                        activity.renderFollow(person, updated)
                    }
                    is ApiResult.Failure -> {
                        // The optimistic state shown on tap is rolled back to the cached one.
                        activity.renderFollow(person, details)
                        Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // The upload indicator is turned off only on a live screen.
            8 -> {
                val activity = owner as ProfileEditActivity
                val result = value as ApiResult<ProfileUpdateResult>
                if (activity.isFinishing || activity.isDestroyed) return
                activity.setAvatarUploading(false)
                when (result) {
                    is ApiResult.Success -> {
                        // The session takes the user the server returned, so later reads see the
                        // avatar under review.
                        activity.authStore.updateUser(result.value.user)
                        showTransientNotice(activity.binding.root as android.view.ViewGroup, "头像已提交审核")
                    }
                    is ApiResult.Failure -> {
                        val e = result.error
                        // An expired session leads to login; any other failure is shown as a
                        // notice on the root view.
                        if (e is ApiFailure.Unauthorized) {
                            activity.redirectToLogin(e.userMessage)
                        } else {
                            showTransientNotice(activity.binding.root as android.view.ViewGroup, e.userMessage)
                        }
                    }
                }
            }

            9 -> {
                val activity = owner as ProfilePhotoViewerActivity
                val photo = extra as RemotePhoto
                val result = value as ApiResult<PhotoLikeResult>
                // Cleared before the result is read, so the like button works again after success
                // or failure.
                activity.busy = false
                when (result) {
                    is ApiResult.Success -> {
                        // The photo is found by id, and the copy is made from the passed photo
                        // with the server's liked flag and count.
                        val index = activity.photos.indexOfFirst { it.id == photo.id }
                        if (index >= 0) {
                            activity.photos[index] = photo.copy(liked = result.value.liked, likeCount = result.value.likeCount)
                        }
                        Toast.makeText(activity, "已发送喜欢", Toast.LENGTH_SHORT).show()
                    }
                    is ApiResult.Failure -> Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_LONG).show()
                }
                // Redrawn in both cases, so the cleared busy flag and any new count show.
                activity.refreshUi()
            }

            12 -> {
                val activity = owner as AccountSecurityActivity
                val confirmButton = extra as TextView
                val result = value as ApiResult<AccountCancellationApplication>
                if (activity.isFinishing || activity.isDestroyed) return
                // The confirm button is restored to enabled, full alpha and its label before the
                // result is read, so it can be tapped again after a failure.
                confirmButton.isEnabled = true
                confirmButton.alpha = 1f
                confirmButton.text = "提交注销申请"
                when (result) {
                    is ApiResult.Success -> {
                        // A success stores the application and clears any earlier error.
                        activity.cancellationApplication = result.value
                        activity.cancellationError = ""
                        Toast.makeText(activity, "注销申请已提交", Toast.LENGTH_LONG).show()
                    }
                    is ApiResult.Failure -> {
                        // The error is kept so render can show it on the screen, as well as in the
                        // toast.
                        activity.cancellationError = result.error.userMessage
                        Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_LONG).show()
                    }
                }
                // Drawn from the fields set just above.
                activity.render()
            }

            14 -> {
                // Charge settings saved; extra is the (message, voice, video) triple sent.
                val activity = owner as SocialPreferencesActivity
                // The values that were sent, passed on to the apply step and to the read-back.
                val requested = extra as Triple<*, *, *>
                val result = value as ApiResult<RemoteChargeSettings>
                // Also dropped once the session is no longer valid, so a reply for an old account
                // changes nothing.
                if (activity.isFinishing || activity.isDestroyed || !activity.isSessionValid()) return
                when (result) {
                    is ApiResult.Success -> {
                        // The server's settings are applied together with what was requested; the
                        // message is what the screen shows when the platform does not confirm the
                        // change.
                        activity.applyChargeSettings(result.value, requested, "平台未确认本次修改，请重试")
                        // The saved settings are also written to the user store for ownerUserId,
                        // through CallbackDispatcher kind 13.
                        activity.settingsRepository.userStore.update(activity.ownerUserId, CallbackDispatcher(activity.settingsRepository, result.value, 13))
                    }
                    is ApiResult.Failure -> if (SocialPreferencesActivity.isRetryableFailure(result.error)) {
                        // An unclear answer is checked by reading the settings back.
                        activity.apiClient().chargeSettings(feed.ApiResultHandler(activity, requested, result.error.userMessage, 11))
                    } else {
                        // Only this non-retryable branch clears saving and shows the error. In the
                        // read-back branch saving stays set until that reply handles it.
                        activity.saving = false
                        activity.saveMessage = result.error.userMessage
                        activity.renderContent()
                    }
                }
            }

            16 -> {
                val activity = owner as SplashActivity
                val sessionStore = extra as AuthSessionStore
                val result = value as ApiResult<AuthUser>
                // Like the version check: a reply after the timeout, after navigation began or
                // while finishing is dropped; reading isEnabled takes the check.
                if (activity.sessionValidation.isEnabled && !activity.navigating && !activity.isFinishing) {
                    // Past the gate, the pending timeout is removed so it cannot also take the
                    // check, and the request handle is dropped.
                    activity.mainHandler.removeCallbacks(activity.sessionTimeout)
                    activity.userRequest = ApiRequestHandle.NONE
                    when (result) {
                        is ApiResult.Success -> sessionStore.updateUser(result.value)
                        is ApiResult.Failure -> if (result.error is ApiFailure.Unauthorized) {
                            // Only an Unauthorized failure clears the stored session and leaves a
                            // notice for the login screen. Any other failure keeps the stored
                            // session as it is.
                            sessionStore.clearSession()
                            activity.loginNotice = result.error.userMessage
                        }
                    }
                    // Reached on success and on every failure that passed the gate, so launch goes
                    // on whatever the check returned.
                    activity.navigateToNextScreen()
                }
            }

            // Only Ready and Failure values are handled; the value carries the prepared clip or
            // the error for this URL.
            20 -> {
                val activity = owner as ChatActivity
                val url = extra as String
                when (value) {
                    is Ready -> {
                        // Only the clip still waiting for playback is played; anything else is
                        // released at once.
                        if (activity.isFinishing || activity.isDestroyed || activity.playingUrl != url) {
                            // The clip's hold is released, since nothing will play it.
                            value.release.invoke()
                            return
                        }
                        // The player and a completion action that releases the clip are stored on
                        // the activity before preparing, so stopVoice can reach both.
                        val player = MediaPlayer()
                        activity.player = player
                        activity.playbackCompletion = { value.release.invoke() }
                        runCatching {
                            player.setDataSource(value.playableFile.path)
                            // Playback starts only once preparation ends; the voice row then
                            // switches to its playing look with the stored duration.
                            player.setOnPreparedListener { prepared ->
                                activity.playerPrepared = true
                                prepared.start()
                                activity.playingView?.let { activity.updateVoiceView(it, activity.playingDuration, true) }
                            }
                            // Both a normal end and a player error go through the activity's stop
                            // path.
                            player.setOnCompletionListener { activity.stopVoice() }
                            player.setOnErrorListener(app.settings.MediaErrorListener(activity, 1))
                            // Preparation runs asynchronously; a throw from setDataSource or the
                            // listeners' setup lands in onFailure instead.
                            player.prepareAsync()
                        }.onFailure {
                            // Stops and cleans up when the player could not be set up, then tells
                            // the user.
                            activity.stopVoice()
                            Toast.makeText(activity, "语音播放失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                    is Failure -> {
                        // Only the clip still waiting is stopped; the toast is shown either way.
                        if (activity.playingUrl == url) activity.stopVoice()
                        Toast.makeText(activity, value.userMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            23 -> {
                val activity = owner as ChatSettingsActivity
                val message = extra as String
                val result = value as ApiResult<RemoteConversationSetting>
                // Cleared first, so saving can be tried again after either outcome.
                activity.isSaving = false
                when (result) {
                    is ApiResult.Success -> {
                        activity.conversationSetting = result.value
                        activity.settingsError = ""
                        activity.statusText = message
                        // A success stores the setting, clears the error, shows the passed text as
                        // the status, and records the current ConversationSettingsCache.version
                        // alongside it.
                        activity.lastSettingsVersion = ConversationSettingsCache.version
                    }
                    is ApiResult.Failure -> activity.statusText = result.error.userMessage
                }
                // The screen is drawn only while it is alive, with whichever status was set above.
                if (!activity.isFinishing && !activity.isDestroyed) activity.render()
            }

            19 -> {
                // Profile setup: the uploaded avatar is set; the session takes the returned user.
                val activity = owner as ProfileSetupActivity
                val result = value as ApiResult<ProfileUpdateResult>
                // A success hands the returned user to onAvatarUploaded.
                if (activity.isFinishing || activity.isDestroyed) return
                when (result) {
                    is ApiResult.Success -> activity.onAvatarUploaded(result.value.user)
                    is ApiResult.Failure -> {
                        // On failure the local avatar file is deleted and loading is turned off.
                        // The preview is then reloaded so it shows the state after the deletion.
                        AppUtils.deleteAvatar(activity)
                        activity.setLoading(false)
                        // Then either login on Unauthorized, or a notice with the error message.
                        activity.loadAvatarPreview()
                        val e = result.error
                        if (e is ApiFailure.Unauthorized) activity.navigateToLogin(e.userMessage)
                        else showTransientNotice(activity.binding.root, e.userMessage)
                    }
                }
            }

            // The value is the open connection and extra is the media index record; the store's
            // fifth adapter inserts it and nothing is returned.
            26 -> {
                val store = owner as ChatCacheStore2
                (store.fifthAdapter as RecordInsertAdapter).insert(value as androidx.sqlite.SQLiteConnection, extra as CachedMediaIndex)
            }

            // A gift send's settled result, handed to the gift store's send callback.
            27 -> (extra as (ApiResult<*>) -> Unit)(value as ApiResult<*>)
        }
    }
}

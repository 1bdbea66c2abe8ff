/*
 * Implements many small callbacks in one class: each instance holds a target object and a selector
 * number, and invoke() uses the selector to pick a branch. Each branch casts the incoming argument
 * and the target to the types it expects, then acts on them. Some branches are predicates that
 * compare ids or build label text. Others return a modified copy of a settings state. The rest
 * apply an ApiResult or an event to an activity, controller or loader and return Unit. The
 * selector must match the target's type, since a mismatch fails with ClassCastException at the
 * first cast.
 */
package app.tasks

import sollatix.SollatixPersonLoader
import sollatix.CachedPerson as CachedPersonResult
import sollatix.PendingLoad as PersonLoadState
import sollatix.PersonCacheKey as PersonRequest
import sollatix.PendingSollatixStore
import sollatix.ProfilePhotoPage
import sollatix.PersonCache
import account.storage.CacheStorageSnapshot
import account.storage.CachedPerson
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.sqlite.db.SupportSQLiteDatabase
import app.call2.CallActivityDelayedAction
import app.call2.CallSignalType
import app.call2.RealtimeCallController
import app.callback3.PaymentPoller
import app.callback3.SubscriberResult
import app.feed.DynamicPost
import app.feed.EncounterController
import app.glide.PickedMediaUtils
import app.realtime.MessageArrived
import app.realtime.RealtimeEvent
import app.settings.AlertUtils
import app.settings.BlacklistMirrorState
import app.settings.deleteGreetingImage
import app.settings.saveGreetingImage
import app.settings.GreetingMode
import app.settings.MediaDescriptor
import app.settings.SocialPrivateState
import app.settings.SocialSettingsStore
import app.ui.widget.showTransientNotice
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.call.CallChoiceActivity
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.chat.ChatQuickPhraseEditActivity
import com.obdavio.qinghuan.messages.MessageCenterActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.EncounterQuotaStatus
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteSollatixSettings
import com.obdavio.qinghuan.network.RemoteChargeSettings
import com.obdavio.qinghuan.network.RemoteIntimacyLevel
import com.obdavio.qinghuan.network.RemotePerson
import com.obdavio.qinghuan.network.RemoteRelationshipStatus
import com.obdavio.qinghuan.network.RemoteSafetyRecord
import com.obdavio.qinghuan.network.RemoteStealthSettings
import com.obdavio.qinghuan.network.RemoteWithdrawal
import com.obdavio.qinghuan.network.WithdrawalMutationResult
import com.obdavio.qinghuan.profile.AlbumActivity
import com.obdavio.qinghuan.profile.MyProfileActivity
import com.obdavio.qinghuan.profile.RealNameVerificationActivity
import com.obdavio.qinghuan.settings.SettingsActivity
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import com.obdavio.qinghuan.settings.StorageManagementActivity
import com.google.gson.JsonElement
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection

/**
 * Holds the captured object and a branch index, and works as a one-argument function that returns
 * Any?. Selectors 0 to 25 each have their own branch; any other value falls through to the
 * quick-phrase submission handler.
 */
class CallbackDispatcher(val target: Any?, val selector: Int) : Function1<Any?, Any?> {

    /**
     * Fixes the selector to 24, the branch that takes a map entry with an EncryptedPayload target;
     * the timestamp is not kept.
     */
    constructor(payload: EncryptedPayload, timestamp: Long) : this(target = payload, selector = 24)

    /**
     * Fixes the selector to 25, so the instance formats intimacy-level labels against this
     * relationship status; the activity is not kept.
     */
    constructor(status: RemoteRelationshipStatus, activity: ChatActivity) : this(target = status, selector = 25)

    /**
     * Passes target and selector through unchanged; the store argument is not kept on the
     * instance.
     */
    constructor(owner: SocialSettingsStore, target: Any?, selector: Int) : this(target = target, selector = selector)

    /**
     * Every branch casts p1 and target without checking, so the caller must pair each selector
     * with the argument type that branch expects.
     */
    override fun invoke(p1: Any?): Any? {
        return when (selector) {
            0 -> {
                val callback = p1 as SupportSQLiteDatabase
                (target as ConsentConstants).database = callback
                Unit
            }
            1 -> {
                val config = p1 as PendingSollatixStore
                target as CachedPerson
                throw NotImplementedError()
            }
            2 -> {
                val request = p1 as JsonElement
                // Hands the JSON element to the client's media conversion and returns whatever
                // that produces.
                QinghuanApiClient.toRemoteSollatixMedia(target as QinghuanApiClient, request)
            }
            3 -> {
                val candidate = p1 as DynamicPost
                val current = target as DynamicPost
                // Acts as a match predicate: two posts count as the same when their postId values
                // are equal, whatever their other fields hold.
                candidate.postId == current.postId
            }
            4 -> {
                val status = p1 as ApiResult<EncounterQuotaStatus>
                (target as EncounterController).apply {
                    // The syncing flag is cleared first, so the UI leaves its loading state
                    // whether the request succeeded or failed.
                    quotaSyncing = false
                    when (status) {
                        is ApiResult.Success -> {
                            quotaStatus = status.value
                            // A success clears any earlier error text, so a stale message from a
                            // previous failure is not shown.
                            quotaError = ""
                        }
                        is ApiResult.Failure -> {
                            quotaStatus = null
                            quotaError = status.error.userMessage
                        }
                    }
                    // If an encounter was queued while the sync ran, the queue flag is cleared and
                    // a forced refresh runs instead of a render. That refresh presumably renders
                    // once its own result arrives.
                    if (encounterQueued) {
                        encounterQueued = false
                        refreshQuota(force = true)
                    } else render(0)
                }
                Unit
            }
            5 -> {
                val result = p1 as ApiResult<Unit>
                val activity = target as MessageCenterActivity
                activity.apply {
                    // Input is unlocked before either outcome is handled, so the user can act
                    // again even after a failure.
                    inputLocked = false
                    when (result) {
                        is ApiResult.Success -> {
                            // After a confirmed clear, the local list and counter are reset and
                            // marked as loaded, so the empty state shows without another fetch.
                            messages.clear()
                            totalCount = 0
                            loaded = true
                            loadError = ""
                            Toast.makeText(activity, "已清空${MessageCenterActivity.categoryTitle(currentCategory)}", Toast.LENGTH_SHORT).show()
                            updateHeader()
                        }
                        is ApiResult.Failure -> {
                            // On failure the local list is emptied and reloaded, because the
                            // server may or may not have cleared it. The reload runs now only if
                            // the activity is at least STARTED; otherwise pendingRefresh defers it.
                            loadError = "${result.error.userMessage}；正在重新确认服务器状态"
                            loaded = false
                            messages.clear()
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) loadMessages(reset = true)
                            else pendingRefresh = true
                        }
                    }
                }
                Unit
            }
            6 -> {
                val result = p1 as ApiResult<RemotePerson>
                val observer = target as PersonRequest
                val now = System.currentTimeMillis()
                // All changes to the shared inFlight and resultCache maps happen under cacheLock.
                // The block returns a snapshot of the waiters, so the callbacks below run only
                // after the lock is released.
                val callbacks = synchronized(SollatixPersonLoader.cacheLock) {
                    // getOrPut creates state even for a request with no entry, so a failure still
                    // records retryAt.
                    val state = SollatixPersonLoader.inFlight.getOrPut(observer) { PersonLoadState() }
                    // Clearing inProgress lets the next request for this key start a new load,
                    // once any retryAt delay has passed.
                    state.inProgress = false
                    when (result) {
                        is ApiResult.Success -> {
                            SollatixPersonLoader.resultCache[observer] = CachedPersonResult(result.value, now)
                            state.lastFailure = null
                            // A success resets the back-off, so the next failure computes its
                            // delay from scratch.
                            state.retryAt = 0L
                        }
                        is ApiResult.Failure -> {
                            state.lastFailure = result.error
                            val msg = result.error.userMessage
                            // Counts as throttled when the server returns business code 429, or
                            // when the user message contains either throttling phrase, whatever
                            // the error class.
                            val rateLimited = (result.error is ApiFailure.Business && (result.error as ApiFailure.Business).code == 429) ||
                                msg.contains("频繁") || msg.contains("稍后再试")
                            // Back-off is 90 s when throttled, 15 s for Network or Parsing, and 30
                            // s otherwise. For example, a network failure at now = 1_000_000 gives
                            // retryAt = 1_015_000.
                            val retryDelay = if (rateLimited) 90_000L else when (result.error) {
                                is ApiFailure.Network, is ApiFailure.Parsing -> 15_000L
                                else -> 30_000L
                            }
                            state.retryAt = now + retryDelay
                        }
                    }
                    // Copies and then clears the waiters, so each one is notified exactly once.
                    // Callers that register after this point go onto a fresh list.
                    state.waiters.toList().also { state.waiters.clear() }
                }
                // Every waiter gets the same result object, success or failure.
                for (callback in callbacks) callback.invoke(result)
                Unit
            }
            7 -> {
                val page = p1 as ProfilePhotoPage
                val activity = target as MyProfileActivity
                // Opens the album screen from the profile activity; the page argument is not read.
                activity.startActivity(Intent(activity, AlbumActivity::class.java))
                Unit
            }
            8 -> {
                val result = p1 as ApiResult<Unit>
                val activity = target as RealNameVerificationActivity
                activity.apply {
                    // Resetting submitting first lets the form take a new submission after either
                    // outcome.
                    submitting = false
                    when (result) {
                        is ApiResult.Success -> {
                            // On success the typed name and ID are wiped before the screen closes,
                            // and RESULT_OK tells the caller that verification was submitted.
                            nameInput?.text?.clear()
                            idInput?.text?.clear()
                            setResult(android.app.Activity.RESULT_OK)
                            Toast.makeText(activity, "二要素校验通过，已提交后台审核", Toast.LENGTH_LONG).show()
                            finish()
                        }
                        is ApiResult.Failure -> {
                            Toast.makeText(activity, "${result.error.userMessage}；请返回认证中心核对状态后再重试", Toast.LENGTH_LONG).show()
                            // On failure the form is rebuilt rather than closed, so the user can
                            // correct the input and submit again.
                            rebuildForm()
                        }
                    }
                }
                Unit
            }
            9 -> {
                val candidate = p1 as RemoteSafetyRecord
                val current = target as RemoteSafetyRecord
                // Match predicate for safety records, comparing only their id.
                candidate.id == current.id
            }
            10 -> {
                val projection = p1 as KTypeProjection
                target as TypeReference
                // Returns the projection's text form; the type reference target is only cast.
                projection.toString()
            }
            11 -> {
                val current = p1 as BlacklistMirrorState
                val selectedIds = target as LinkedHashSet<String>
                // Builds a new mirror state from the selected ids, with its flag set to true and
                // blank ids dropped. For example, the selection {"7", " ", "9"} yields {"7", "9"}.
                // The incoming state is not read.
                BlacklistMirrorState(true, selectedIds.filterNot(String::isBlank).toSet())
            }
            12 -> {
                val result = p1 as ApiResult<Unit>
                val activity = target as SettingsActivity
                // syncing is cleared for both outcomes.
                activity.syncing = false
                activity.syncFailed = result is ApiResult.Failure
                // lastBlacklistVersion advances only on success, while syncFailed tracks the latest
                // outcome.
                if (result is ApiResult.Success) activity.lastBlacklistVersion = AlertUtils.blacklistVersion
                // The content is rebuilt only while the activity is still alive, because the
                // result can arrive after the screen has closed.
                if (!activity.isFinishing && !activity.isDestroyed) activity.rebuildContent()
                Unit
            }
            13 -> {
                val state = p1 as SocialPrivateState
                val settings = target as RemoteChargeSettings
                // Returns a copy marked chargesSynced that carries the server's selected message,
                // voice and video charges; all other fields stay the same.
                state.copy(chargesSynced = true, messageCharge = settings.selected.message, voiceCharge = settings.selected.voice, videoCharge = settings.selected.video)
            }
            14 -> {
                val state = p1 as SocialPrivateState
                val settings = target as RemoteSollatixSettings
                // Copies the server's effective greeting into the state. A missing latest entry,
                // image or voice becomes an empty string, or 0 for the voice duration.
                state.copy(
                    greetingText = settings.effectiveText,
                    latestGreetingStatus = settings.latest?.status ?: "",
                    effectiveGreetingImageUrl = settings.effectiveImage?.fullUrl ?: "",
                    effectiveGreetingVoiceUrl = settings.effectiveVoice?.fullUrl ?: "",
                    effectiveGreetingVoiceDuration = settings.effectiveVoice?.durationSeconds ?: 0
                )
            }
            15 -> {
                val state = p1 as SocialPrivateState
                val settings = target as RemoteStealthSettings
                // Ids that are not numeric are dropped and duplicates merge, so ["12", "x", "12"]
                // becomes {12}.
                state.copy(stealth = settings.stealth, hiddenUserIds = settings.hiddenUserIds.mapNotNull(String::toLongOrNull).toSet())
            }
            16 -> {
                val state = p1 as SocialPrivateState
                val queuedMedia = target as MediaDescriptor
                // Only the media type "image" fills pendingImage; any other type, including an
                // empty one, is stored as pendingVoice.
                if (queuedMedia.mediaType == "image") state.copy(pendingImage = queuedMedia)
                else state.copy(pendingVoice = queuedMedia)
            }
            17 -> {
                val uris = p1 as List<Uri>
                val activity = target as SocialPreferencesActivity
                // Every early return below still runs the finally block, so all picked files are
                // deleted whatever the outcome, including any URIs after the first.
                try {
                    if (!activity.isEditable()) return Unit
                    val uri = uris.firstOrNull() ?: return Unit
                    if (activity.currentMode() != GreetingMode.GREETING) return Unit
                    // A null MIME type becomes empty and is accepted; only a known type that is
                    // not an image is rejected.
                    val type = activity.contentResolver.getType(uri) ?: ""
                    if (type.isNotEmpty() && !type.startsWith("image/")) {
                        Toast.makeText(activity, "请选择图片文件", Toast.LENGTH_SHORT).show()
                        return Unit
                    }
                    // A false result covers both an unreadable file and one over the size limit,
                    // and both get the same message.
                    if (!saveGreetingImage(activity, activity.accountKey, uri)) {
                        Toast.makeText(activity, "图片无法读取或超过 15MB", Toast.LENGTH_SHORT).show()
                        return Unit
                    }
                    // A null draft result means the session is gone. The saved image is then
                    // deleted, so no image file is left on disk without a draft.
                    if (activity.settingsStore().saveGreetingDraft(0, "image", activity.accountKey) == null) {
                        deleteGreetingImage(activity, activity.accountKey)
                        Toast.makeText(activity, "登录会话已失效，未保存招呼图片", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(activity, "招呼图片草稿已保存，尚未提交审核", Toast.LENGTH_SHORT).show()
                        // The preview refreshes only after the draft is saved, so it shows the new
                        // draft image.
                        activity.refreshGreetingPreview()
                    }
                } finally {
                    uris.forEach { PickedMediaUtils.deletePickedFile(activity, it) }
                }
                Unit
            }
            18 -> {
                val snapshot = p1 as CacheStorageSnapshot
                (target as StorageManagementActivity).apply {
                    // The layout is rebuilt only while the activity is alive, because the snapshot
                    // is delivered later, after storage has been measured.
                    if (!isFinishing && !isDestroyed) {
                        binding.contentLayout.removeAllViews()
                        binding.contentLayout.addView(TextView(this).apply {
                            // The headline is the sum of the five byte counters. Pending draft
                            // bytes are not part of it, though they appear in a row below.
                            text = AlertUtils.formatSize(snapshot.temporaryBytes + snapshot.imageBytes + snapshot.voiceBytes + snapshot.offlineMessageBytes + snapshot.otherAccountCacheBytes)
                            setTextColor(Color.parseColor("#302832")); textSize = 34f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, dpToPx(24), 0, dpToPx(4))
                        })
                        binding.contentLayout.addView(TextView(this).apply {
                            text = "清欢在本机占用的可管理缓存"
                            setTextColor(Color.parseColor("#817984")); textSize = 14f; gravity = Gravity.CENTER; setPadding(0, 0, 0, dpToPx(20))
                        })
                        addSectionView(LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL; setBackgroundResource(R.drawable.settings_card_background)
                            addView(createStorageRow("临时缓存", "可安全重新生成，不含聊天草稿与账号设置", snapshot.temporaryBytes, "清理") { clearTemporaryCache() })
                            addView(createDividerView())
                            addView(createStorageRow("图片缓存", "头像、相册、动态和聊天图片会在需要时重新下载", snapshot.imageBytes, "清理") { clearImageCache() })
                            addView(createDividerView())
                            addView(createStorageRow("聊天语音", "已加密保存；正在播放的语音不会被删除", snapshot.voiceBytes, "清理") { clearVoiceCache() })
                        }, 0)
                        addSectionView(LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL; setBackgroundResource(R.drawable.settings_card_background)
                            addView(createStorageRow("离线聊天记录", "仅为平台消息的加密本机副本", snapshot.offlineMessageBytes, "删除") { clearOfflineHistory() })
                            addView(createDividerView())
                            // This row and the pending-content row have an empty action label and
                            // an empty click handler, so they show information only.
                            addView(createStorageRow("其他账号离线缓存", "按本机总预算自动回收；待发送与明确保留内容受保护", snapshot.otherAccountCacheBytes, "") { })
                            addView(createDividerView())
                            val pendingDrafts = snapshot.pendingDraftCount
                            // The description switches on the draft count: above zero it names the
                            // number of drafts, otherwise it says there are none.
                            addView(createStorageRow("待发送内容", if (pendingDrafts > 0) {
                                "$pendingDrafts 个待确认草稿，需回到对应聊天处理"
                            } else "没有待确认草稿", snapshot.pendingDraftBytes, "") { })
                        }, 14)
                    }
                }
                Unit
            }
            19 -> {
                val result = p1 as SubscriberResult
                val poller = target as PaymentPoller
                // Reads the pending request and clears it before the callback runs. The result is
                // then delivered at most once, and a callback that issues a new request is not
                // overwritten.
                val callback = poller.pendingRequest
                if (callback != null) {
                    poller.pendingRequest = null
                    callback.onResult.invoke(result)
                }
                Unit
            }
            20 -> {
                val withdrawal = p1 as RemoteWithdrawal
                val withdrawalId = (target as ApiResult.Success<WithdrawalMutationResult>)
                    .value.withdrawal.id
                // Match predicate that picks the withdrawal whose id equals the one in the
                // mutation result captured as the target.
                withdrawal.id == withdrawalId
            }
            21 -> {
                val event = p1 as RealtimeEvent
                val call = target as CallActivity
                // Events that are not MessageArrived give a null sender and pass through, so any
                // other realtime event also triggers the refresh.
                val arrivedPeerId = (event as? MessageArrived)?.senderUserId
                // Only messages from the peer of this call are relevant
                if (arrivedPeerId != null && arrivedPeerId != call.currentPeer()?.personId) return Unit
                // The follow-up is posted to the UI thread because realtime events can arrive on
                // other threads.
                call.runOnUiThread(CallActivityDelayedAction(call, 2))
                Unit
            }
            22 -> {
                val result = p1 as ApiResult<RemotePerson>
                val activity = target as CallChoiceActivity
                // When the screen is already closing, the result is dropped and no fields change.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    when (result) {
                        is ApiResult.Success -> {
                            activity.person = PersonCache.cachePerson(result.value)
                            activity.syncError = ""
                        }
                        is ApiResult.Failure -> activity.syncError = result.error.userMessage
                    }
                    val person = activity.person
                    // The person is rebound after either outcome, so a failure still refreshes the
                    // screen with the new error next to the last known person.
                    if (person != null) activity.bindPerson(person)
                }
                Unit
            }
            23 -> {
                val nowOnline = p1 as Boolean
                (target as RealtimeCallController).apply {
                    val locallyCurrent = actionQueue
                    val monitor = logger
                    // Connectivity changes are ignored unless the logged-in user is still current
                    // and the online state has really changed.
                    if (isLoggedInUserCurrent()) {
                        val wasOnline = locallyCurrent.active
                        if (wasOnline != nowOnline) {
                            // This is captured before the queued payload is cleared below. It
                            // records whether an ACTION signal was waiting when connectivity came
                            // back.
                            val hasPendingAction = nowOnline && locallyCurrent.payload.containsKey(CallSignalType.ACTION)
                            // The outer check already ensures that active differs from nowOnline,
                            // so this branch updates active. When coming online it also takes and
                            // clears all queued payload callbacks.
                            val callbacks = if (locallyCurrent.active == nowOnline) emptyList() else {
                                locallyCurrent.active = nowOnline
                                if (!nowOnline) emptyList() else locallyCurrent.payload.values.toList().also { locallyCurrent.payload.clear() }
                            }
                            if (!nowOnline) {
                                // Going offline cancels both timeouts, so nothing expires while
                                // the network is down.
                                cancelActionTimeout()
                                cancelCreateTimeout()
                                // A live media session is hung up and mediaRequested is reset, so
                                // media is requested again after recovery.
                                if (mediaSession != null) {
                                    mediaRequested = false
                                    monitor.onHangup()
                                }
                                monitor.onRoomError("网络已断开，等待恢复后继续核对")
                            } else {
                                monitor.onRoomError("网络已恢复，正在重新核对通话状态")
                                // The retry and pending counters restart at zero after a
                                // reconnect, so failures from before the outage do not count.
                                retryCount = 0
                                pendingCount = 0
                                // Queued actions run before the timeouts are rescheduled.
                                callbacks.forEach { it() }
                                // The action timeout is scheduled only when no ACTION signal was
                                // queued; the create timeout is always rescheduled.
                                if (!hasPendingAction) scheduleActionTimeout()
                                scheduleCreateTimeout()
                            }
                        }
                    }
                }
                Unit
            }
            24 -> {
                val entry = p1 as Map.Entry<Any?, Any?>
                target as EncryptedPayload
                // A null entry value raises NullPointerException; any other value raises
                // ClassCastException.
                if (entry.value == null) throw NullPointerException()
                throw ClassCastException()
            }
            25 -> {
                val level = p1 as RemoteIntimacyLevel
                val status = target as RemoteRelationshipStatus
                // Only the level equal to the status's current level gets the "current" prefix.
                // The friend suffix appears only on the level where close friendship starts.
                val current = if (level.level == status.currentLevel.level) "当前 " else ""
                val friend = if (level.isCloseFriendStart) " · 从此等级成为密友" else ""
                "$current Lv${level.level} ${level.levelName}  ${ChatActivity.formatNumber(level.minValue)}–${ChatActivity.formatNumber(level.maxValue)}$friend"
            }
            else -> {
                val result = p1 as ApiResult<Unit>
                val activity = target as ChatQuickPhraseEditActivity
                // Clears the modified flag and re-enables the layout for both outcomes.
                activity.modified = false
                activity.binding.contentLayout.isEnabled = true
                when (result) {
                    is ApiResult.Success -> {
                        Toast.makeText(activity, "聊天常用语已提交后台审核", Toast.LENGTH_SHORT).show()
                        // On success the screen closes after the toast. On failure it stays open,
                        // keeps the edits and shows a transient notice on the root view.
                        activity.finish()
                    }
                    is ApiResult.Failure -> showTransientNotice(activity.binding.root, result.error.userMessage)
                }
                Unit
            }
        }
    }
}

/*
 * Routes asynchronous results for many screens and repositories through one Function1: invoke
 * casts owner, extra and value to the types the chosen caseId expects, and treats its argument as
 * that case's result. Most cases take an ApiResult. Their usual steps are to drop the result if
 * the session or screen is no longer the one that made the request, clear busy flags, clear a
 * locally stored pending value only when the server's echo matches it, and then render the result
 * or pass it to a callback. Cases 16 and 17 take a string or a purchase flag instead. Case 19 and
 * the fallback branch take a SqlConnection for chat-cache work, and case 19 returns the row that
 * findMessage reads. A caseId paired with fields of the wrong types fails with ClassCastException
 * at one of its casts.
 */
package feed

import android.content.Intent
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import blacklist.BlacklistCache
import app.relations.RelationCache
import calling.CallNoticeUpdate
import app.call2.CallMode as CallType
import calling.MainThreadRunnable
import chat.cache.ChatCacheStore2 as ChatCacheDao
import chat.cache.CacheQuery as ChatCacheQuery
import chat.cache.CachedConversationClearBoundary as ConversationSyncState
import chat.cache.findConversation
import chat.cache.CachedMessage as MessageEntity
import closures.OneArgClosure
import closures.ThreeArgClosure
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.obdavio.qinghuan.assets.RevenueActivity
import com.obdavio.qinghuan.auth.ProfileSetupActivity
import com.obdavio.qinghuan.call.CallForegroundService
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl
import com.obdavio.qinghuan.gift.GiftAnimationActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.messages.MessageCenterActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.BlockResult
import com.obdavio.qinghuan.network.MessageMutationResult
import com.obdavio.qinghuan.network.ProfileUpdateRequest
import com.obdavio.qinghuan.network.ProfileUpdateResult
import com.obdavio.qinghuan.network.RemoteSollatixSettings
import com.obdavio.qinghuan.network.RemoteBlacklistEntry
import com.obdavio.qinghuan.network.RemoteCenterMessage
import com.obdavio.qinghuan.network.RemoteChargeSettings
import com.obdavio.qinghuan.network.RemoteConversationSetting
import com.obdavio.qinghuan.network.RemoteNotificationSetting
import com.obdavio.qinghuan.network.RemotePerson
import com.obdavio.qinghuan.network.RemotePrivacySetting
import com.obdavio.qinghuan.network.TeenagerModeStatus
import com.obdavio.qinghuan.network.TencentBootstrap
import com.obdavio.qinghuan.network.WithdrawalMutationResult
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.profile.ProfileEditActivity
import com.obdavio.qinghuan.settings.SafetySettingsActivity
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import conversationsettings.ConversationSettingMatcher
import app.chat.ConversationSettingsCache
import conversationsettings.ConversationSettingsRepository
import dbutil.StatementUtil
import app.ui.widget.StyledDialog
import app.ui.widget.DialogSpec
import dialogs.ViewNotices
import handlers.FourArgHandler
import handlers.TwoArgHandler
import imclient.ImBootstrapRepository
import imclient.ImSession
import imclient.LogoutCallback
import sollatix.PersonCache as PersonMapper
import persons.PersonSessionRepository
import app.settings.BlacklistController
import app.settings.ObservedSets
import prefsync.BlockStateStore
import app.settings.AlertUtils
import app.feed.HomePerson
import app.feed.ResultCallback
import app.settings.NotificationSettingChecker
import app.settings.DiscoveryService
import app.settings.PrivacySettingsRepository
import prefsync.SettingResultCallback
import app.settings.AccountSessionManager
import profilecheck.ProfileFieldCheck
import app.profile.RemoteProfileStore as ProfileDraftStore
import app.profile.EditableProfile
import relations.BlockStateChanged
import sqlite.SqlConnection
import strings.StringConcat
import textutil.TextJoin
import app.profile.RemoteProfileStore as UserCacheStore
import app.callback3.PendingWithdrawalState.Entry as PendingWithdrawal
import app.callback3.PendingWithdrawalStore as WithdrawalPendingStore
import app.callback3.PendingWithdrawalRequest as WithdrawalRequest

/** Callback shared by several screens and repositories; [caseId] selects the behaviour. */
class ApiResultHandler(
    val owner: Any?,
    val extra: Any?,
    val value: Any?,
    val caseId: Int,
) : Function1<Any?, Any?> {

    /**
     * Takes the Long in the second position but stores it as value, so callers pass (owner, value,
     * extra, caseId) here and (owner, extra, value, caseId) to the primary constructor.
     */
    constructor(owner: Any?, value: Long?, extra: Any?, caseId: Int) : this(owner, extra, value, caseId)

    /**
     * Reads at most one message row matching owner, extra and value, used as owner hash, peer user
     * id and server message id. Returns a MessageEntity, or null when no row matches.
     */
    private fun findMessage(connection: Any?): Any? {
		val ownerHash = owner as String?
		val peerUserId = extra as String?
		val serverMessageId = value as String?
        val sql = """
        SELECT * FROM message
        WHERE ownerHash = ? AND peerUserId = ? AND serverMessageId = ?
        LIMIT 1
        """
        // The statement is closed in the finally block on every path, including when a column read
        // or a !! below throws.
        val _stmt = (connection as SqlConnection).prepare(sql)
        try {
			// Each of the three arguments is bound as NULL or as text according to its own
			// nullability, in the same order as the placeholders in the WHERE clause.
			if (ownerHash == null) {
				_stmt.bindNull(1)
			} else {
				_stmt.bindText(1, ownerHash)
			}
			if (peerUserId == null) {
				_stmt.bindNull(2)
			} else {
				_stmt.bindText(2, peerUserId)
			}
			if (serverMessageId == null) {
				_stmt.bindNull(3)
			} else {
				_stmt.bindText(3, serverMessageId)
			}
			// Columns are looked up by name rather than by position, so the row mapping does not
			// depend on the column order that SELECT * returns.
			val _columnIndexOfOwnerHash = StatementUtil.columnIndex(_stmt, "ownerHash")
			val _columnIndexOfPeerUserId = StatementUtil.columnIndex(_stmt, "peerUserId")
			val _columnIndexOfServerMessageId = StatementUtil.columnIndex(_stmt, "serverMessageId")
			val _columnIndexOfServerSortId = StatementUtil.columnIndex(_stmt, "serverSortId")
			val _columnIndexOfRequestId = StatementUtil.columnIndex(_stmt, "requestId")
			val _columnIndexOfFromMe = StatementUtil.columnIndex(_stmt, "fromMe")
			val _columnIndexOfMessageType = StatementUtil.columnIndex(_stmt, "messageType")
			val _columnIndexOfPayload = StatementUtil.columnIndex(_stmt, "payload")
			val _columnIndexOfDurationSeconds = StatementUtil.columnIndex(_stmt, "durationSeconds")
			val _columnIndexOfIsRead = StatementUtil.columnIndex(_stmt, "read")
			val _columnIndexOfCreatedAt = StatementUtil.columnIndex(_stmt, "createdAt")
			val _columnIndexOfUpdatedAt = StatementUtil.columnIndex(_stmt, "updatedAt")
			val _columnIndexOfRevokedAt = StatementUtil.columnIndex(_stmt, "revokedAt")
			val _columnIndexOfLocalState = StatementUtil.columnIndex(_stmt, "localState")
			val _columnIndexOfContentHash = StatementUtil.columnIndex(_stmt, "contentHash")
			val _columnIndexOfEtag = StatementUtil.columnIndex(_stmt, "etag")
			val _columnIndexOfMimeType = StatementUtil.columnIndex(_stmt, "mimeType")
			val _columnIndexOfSizeBytes = StatementUtil.columnIndex(_stmt, "sizeBytes")
			val _columnIndexOfGiftJson = StatementUtil.columnIndex(_stmt, "giftJson")
			val _result: MessageEntity?
			if (_stmt.step()) {
				val _tmpOwnerHash: String?
				if (_stmt.isNull(_columnIndexOfOwnerHash)) {
					_tmpOwnerHash = null
				} else {
					_tmpOwnerHash = _stmt.getText(_columnIndexOfOwnerHash)
				}
				val _tmpPeerUserId: String?
				if (_stmt.isNull(_columnIndexOfPeerUserId)) {
					_tmpPeerUserId = null
				} else {
					_tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId)
				}
				val _tmpServerMessageId: String?
				if (_stmt.isNull(_columnIndexOfServerMessageId)) {
					_tmpServerMessageId = null
				} else {
					_tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId)
				}
				// Non-null numeric columns are read with getLong and no isNull check; only the
				// nullable revokedAt gets one.
				val _tmpServerSortId: Long
				_tmpServerSortId = _stmt.getLong(_columnIndexOfServerSortId)
				val _tmpRequestId: String?
				if (_stmt.isNull(_columnIndexOfRequestId)) {
					_tmpRequestId = null
				} else {
					_tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
				}
				// SQLite has no boolean type, so any non-zero integer becomes true; a stored 2
				// reads as true, just like 1.
				val _tmpFromMe: Boolean
				val _tmp: Int
				_tmp = _stmt.getLong(_columnIndexOfFromMe).toInt()
				_tmpFromMe = _tmp != 0
				val _tmpMessageType: String?
				if (_stmt.isNull(_columnIndexOfMessageType)) {
					_tmpMessageType = null
				} else {
					_tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
				}
				val _tmpPayload: String?
				if (_stmt.isNull(_columnIndexOfPayload)) {
					_tmpPayload = null
				} else {
					_tmpPayload = _stmt.getText(_columnIndexOfPayload)
				}
				// Long.toInt keeps only the low 32 bits, so a stored 4294967297 would become 1.
				val _tmpDurationSeconds: Int
				_tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
				val _tmpIsRead: Boolean
				val _tmp_1: Int
				_tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
				_tmpIsRead = _tmp_1 != 0
				val _tmpCreatedAt: Long
				_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
				val _tmpUpdatedAt: Long
				_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
				val _tmpRevokedAt: Long?
				if (_stmt.isNull(_columnIndexOfRevokedAt)) {
					_tmpRevokedAt = null
				} else {
					_tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
				}
				val _tmpLocalState: String?
				if (_stmt.isNull(_columnIndexOfLocalState)) {
					_tmpLocalState = null
				} else {
					_tmpLocalState = _stmt.getText(_columnIndexOfLocalState)
				}
				val _tmpContentHash: String?
				if (_stmt.isNull(_columnIndexOfContentHash)) {
					_tmpContentHash = null
				} else {
					_tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
				}
				val _tmpEtag: String?
				if (_stmt.isNull(_columnIndexOfEtag)) {
					_tmpEtag = null
				} else {
					_tmpEtag = _stmt.getText(_columnIndexOfEtag)
				}
				val _tmpMimeType: String?
				if (_stmt.isNull(_columnIndexOfMimeType)) {
					_tmpMimeType = null
				} else {
					_tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
				}
				val _tmpSizeBytes: Long
				_tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
				val _tmpGiftJson: String?
				if (_stmt.isNull(_columnIndexOfGiftJson)) {
					_tmpGiftJson = null
				} else {
					_tmpGiftJson = _stmt.getText(_columnIndexOfGiftJson)
				}
				// The !! operators enforce the entity's non-null fields: a NULL in ownerHash,
				// peerUserId, serverMessageId, messageType, payload, localState, contentHash,
				// etag, mimeType or giftJson throws NullPointerException instead of returning a
				// row.
				_result = MessageEntity(_tmpOwnerHash!!, _tmpPeerUserId!!, _tmpServerMessageId!!, _tmpServerSortId, _tmpRequestId, _tmpFromMe, _tmpMessageType!!, _tmpPayload!!, _tmpDurationSeconds, _tmpIsRead, _tmpCreatedAt, _tmpUpdatedAt, _tmpRevokedAt, _tmpLocalState!!, _tmpContentHash!!, _tmpEtag!!, _tmpMimeType!!, _tmpSizeBytes, _tmpGiftJson!!)
			} else {
				// No matching row is reported as null, not as an exception.
				_result = null
			}
			return _result
        } finally {
            _stmt.close()
        }
    }

    /**
     * The p1 argument is the asynchronous result for the selected case. Every case returns Unit
     * except case 19, which returns the looked-up message.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
		when (caseId) {
			// Wraps a repository callback so a response for a user who is no longer signed in
			// never arrives as success.
			0 -> {
				val callback = owner as ResultCallback
				val repository = extra as SessionBoundRepository
				val userId = value as Long
				var result = p1 as ApiResult<*>
				// The user id is captured when the request starts. If it was 42 and the session
				// now belongs to 7, the callback gets Failure(Unauthorized) in place of the real
				// result.
				if (!repository.sessionGuard.isCurrentUser(userId)) {
					result = ApiResult.Failure(ApiFailure.Unauthorized())
				}
				callback.invoke(result)
			}

			// Finishes loading the call price for a call request and, on success, asks the user to
			// confirm the call with the price shown.
			1 -> {
				val result = p1 as ApiResult<RemotePerson>
				val launcher = owner as CallLauncher
				val mode = extra as CallType
				val message = value as String
				val activity = launcher.activity
				val binding = launcher.binding
				// The activity is checked before any view is touched, because the response can
				// arrive after the screen has closed.
				if (activity.isFinishing || activity.isDestroyed) return Unit

				// Both buttons are re-enabled on either outcome, so a failed price fetch does not
				// leave the screen stuck.
				binding.primaryButton.isEnabled = true
				binding.secondaryButton.isEnabled = true
				when (result) {
					is ApiResult.Failure -> Toast.makeText(
						activity,
						"通话报价同步失败：" + result.error.userMessage,
						Toast.LENGTH_LONG,
					).show()

					is ApiResult.Success -> {
						val cost = PersonMapper.cachePerson(result.value)
						// Ordinal 0 selects the voice price and 1 the video price; any other
						// CallType ordinal throws.
						val rate = when (mode.ordinal) {
							0 -> cost.voiceCharge
							1 -> cost.videoCharge
							else -> throw NoWhenBranchMatchedException()
						}
						val target = StringConcat.concat("与", cost.displayName, message)
						// A missing price shows the pending-price text. A negative price is
						// clamped to zero, so -5 is shown as 0 coins per minute.
						val rateText = rate?.let {
							StringConcat.numberWithUnit(it.coerceAtLeast(0), "金币/分钟")
						} ?: "费用待确认"
						// Confirming the dialog runs CallConfirmAction with the same launcher,
						// cached person and mode, so the call starts with the price that was
						// displayed.
						val confirmAction = CallConfirmAction(launcher, cost, mode, 0)
						val request = DialogSpec(
							target,
							rateText,
							null,
							null,
							-1,
							null,
							"发起通话",
							confirmAction,
							"取消",
							null,
							true,
							true,
							null,
						)
						StyledDialog(activity, request).show()
					}
				}
				return Unit
			}

			// Handles marking a message-center item as read, then opens the sender's profile.
			2 -> {
				val result = p1 as ApiResult<MessageMutationResult>
				val activity = owner as MessageCenterActivity
				val item = extra as RemoteCenterMessage
				val target = value as String
				// The sending flag is cleared before branching, so both outcomes allow another
				// send.
				activity.sending = false
				when (result) {
					is ApiResult.Failure -> {
						Toast.makeText(
							activity,
							result.error.userMessage + "，消息仍保持未读",
							Toast.LENGTH_LONG,
						).show()
						activity.renderMessages()
					}

					is ApiResult.Success -> {
						// The read flag is changed locally only after the server accepts it. On
						// failure the item stays unread and the list is rendered again.
						item.read = true
						result.value.summary.likeUnread
						activity.renderMessages()
						activity.startActivity(
							Intent(activity, UserProfileActivity::class.java)
								.putExtra("person_id", target)
						)
					}
				}
				return Unit
			}

			// Same session guard as case 0, but it forwards to a TwoArgHandler for
			// PersonSessionRepository.
			3 -> {
				val callback = owner as TwoArgHandler
				val repository = extra as PersonSessionRepository
				val userId = value as Long
				var result = p1 as ApiResult<*>
				if (!repository.sessionGuard.isCurrentUser(userId)) {
					result = ApiResult.Failure(ApiFailure.Unauthorized())
				}
				callback.invoke(result)
			}

			// Continues a profile save after the nickname request. The nickname toast is shown
			// only on success.
			4 -> {
				val result = p1 as ApiResult<*>
				val activity = owner as ProfileEditActivity
				val request = extra as ProfileUpdateRequest
				val photos = (value as EditableProfile).interests
				if (result is ApiResult.Success) {
					Toast.makeText(
						activity,
						"昵称已提交后台审核，审核通过后生效",
						Toast.LENGTH_SHORT,
					).show()
					// With no other fields pending the save completes here; otherwise the
					// remaining fields are sent next, carrying the same interests list.
					if (!ProfileEditActivity.hasPendingFields(request)) {
						activity.completeSave(photos, true)
					} else {
						activity.saveRemainingFields(request, true, photos)
					}
				} else {
					// ApiResult has only Success and Failure here, so anything that is not Success
					// is cast to Failure.
					activity.handleFailure((result as ApiResult.Failure).error)
				}
			}

			// Completes an IM bootstrap fetch and, when real-time messaging is enabled,
			// initializes the SDK and logs in before reporting.
			5 -> {
				val originalUserId = value as Long?
				val repository = owner as ImBootstrapRepository
				val callback = extra as Function1<ApiResult<TencentBootstrap>, Unit>
				val response = p1 as ApiResult<TencentBootstrap>
				// The loading flag is cleared first, so another bootstrap can start regardless of
				// what follows.
				repository.loading = false
				val currentUserId = repository.authStore.currentSession()?.user?.id
				// When the signed-in user changed during the request, the cached bootstrap and the
				// SDK session state are discarded and the caller sees Unauthorized.
				if (currentUserId != originalUserId) {
					repository.bootstrap = null
					repository.bootstrapUserId = null
					ImSession.reset()
					callback(ApiResult.Failure(ApiFailure.Unauthorized()))
				} else {
					// A success with IM enabled takes the login path and returns early. Caching
					// the bootstrap and calling back are left to loginCallback, which receives
					// repository, user id, callback and response.
					if (response is ApiResult.Success) {
						if (response.value.im.enabled) {
							val context = repository.appContext
							val credential = response.value.im
							// Every login outcome below, whether an early failure, a reused
							// session or an SDK result, goes through this one handler.
							val loginCallback = FourArgHandler(5, repository, originalUserId, callback, response)
							val listener = ImSession.messageListener
							if (!credential.enabled) {
								loginCallback.invoke(Result.failure<Unit>(IllegalStateException("实时消息服务未开启")))
							} else {
								val manager = V2TIMManager.getInstance()
								val initializedAppId = ImSession.sdkAppId
								val sdkAppId = credential.sdkAppId
								// Reuse the SDK session when it is already logged in as this user
								if (initializedAppId == null || initializedAppId != sdkAppId ||
									manager.loginStatus != 1 ||
									manager.loginUser != credential.userId
								) {
									// Only one connection attempt may run at a time. A second
									// bootstrap arriving while connecting gets a failure instead
									// of starting another login.
									if (ImSession.connecting) {
										loginCallback.invoke(Result.failure<Unit>(IllegalStateException("实时消息服务正在连接")))
									} else {
										// The connecting flag is raised before the SDK is
										// initialized. On the init-failure path just below it is
										// lowered again before reporting.
										ImSession.connecting = true
										val currentAppId = ImSession.sdkAppId
										// The SDK is initialized again only when the app id is
										// unset or has changed. Before switching app ids, the old
										// listener is removed and the old SDK instance is
										// uninitialized.
										if (currentAppId == null || currentAppId != credential.sdkAppId) {
											if (ImSession.sdkAppId != null) {
												V2TIMManager.getMessageManager().removeAdvancedMsgListener(listener)
												manager.unInitSDK()
											}
											val config = V2TIMSDKConfig()
											config.setLogLevel(0)
											// A failed initSDK leaves ImSession.sdkAppId unchanged
											// and the listener unregistered, and returns after
											// reporting the failure.
											if (!manager.initSDK(context.applicationContext, credential.sdkAppId, config)) {
												ImSession.connecting = false
												loginCallback.invoke(Result.failure<Unit>(IllegalStateException("实时消息服务初始化失败")))
												return Unit
											}
											ImSession.sdkAppId = credential.sdkAppId
											V2TIMManager.getMessageManager().addAdvancedMsgListener(listener)
										}
										val login = ThreeArgClosure(manager, credential, loginCallback, 5)
										// If the SDK is logged in as a different user, it logs out
										// first and the login closure runs from the logout
										// callback; otherwise it logs in at once.
										if (manager.loginStatus == 1 && manager.loginUser != credential.userId) {
											manager.logout(LogoutCallback(login, loginCallback))
										} else {
											login.invoke()
										}
									}
								} else {
									credential.userId
									loginCallback.invoke(Result.success(Unit))
								}
							}
							return Unit
						}
						// When IM is disabled, a successful bootstrap is cached with the user id
						// it was fetched for. A failure leaves the cache as it was.
						repository.bootstrap = response.value
						repository.bootstrapUserId = originalUserId
					}
					callback(response)
				}
			}

			// Completes a block or unblock request and broadcasts the new block state.
			6 -> {
				val blockedId = owner as String
				val repository = extra as BlacklistController
				val callback = value as Function1<ApiResult<BlockResult>, Unit>
				val result = p1 as ApiResult<BlockResult>
				// The id leaves the pending set under the ObservedSets lock on both outcomes, so a
				// failed request does not stay marked as in flight.
				synchronized(ObservedSets.INSTANCE) { ObservedSets.pending.remove(blockedId) }
				if (result is ApiResult.Success) {
					val events = repository.events
					val blocked = result.value.blocked
					// A blank id is not published, but the version counter still advances.
					if (blockedId.isNotBlank()) {
						(events.target as BlockStateStore).publish(
							BlockStateChanged(blocked, blockedId)
						)
					}
					// Case 9 stores this counter in lastBlacklistVersion, so screens can tell
					// whether the blacklist changed since they last read it.
					AlertUtils.blacklistVersion += 1L
				}
				callback(result)
			}

			// Completes a notification-settings update for one account and reconciles the locally
			// pending copy.
			7 -> {
				val repository = owner as DiscoveryService
				val ownerAccountId = value as Long
				val completion = extra as Function1<ApiResult<RemoteNotificationSetting>, Unit>
				val result = p1 as ApiResult<RemoteNotificationSetting>
				val sessionStore = repository.sessionStore
				val activeOwner = sessionStore.currentUserId()
				// A missing session or a different account turns even a server success into
				// Unauthorized, and nothing is cached for the stale account.
				if (activeOwner == null || activeOwner != ownerAccountId) {
					completion(ApiResult.Failure(ApiFailure.Unauthorized()))
				} else {
					if (result is ApiResult.Success) {
						val cache = repository.mirror
						// If the encrypted mirror cannot be written, the caller gets a
						// Configuration failure and the pending setting is kept.
						if (!cache.saveEncrypted(ownerAccountId, result.value)) {
							completion(ApiResult.Failure(ApiFailure.Configuration("无法安全保存通知设置镜像")))
							return Unit
						}
						// The pending setting is cleared only when the server's echo selects the
						// same options, so a partial or mismatched update stays pending.
						val snapshot = repository.loadPendingSetting(ownerAccountId)
						if (snapshot != null &&
							NotificationSettingChecker.sameSelection(
								snapshot.setting,
								result.value
							)
						) {
							repository.clearPending(ownerAccountId)
						}
					}
					completion(result)
				}
			}

			// Completes a privacy-settings update. The pending value is cleared only when the
			// server's hideCity matches it; a failure leaves it pending.
			8 -> {
				val repository = owner as PrivacySettingsRepository
				val ownerId = value as Long
				val callback = extra as SettingResultCallback
				val result = p1 as ApiResult<RemotePrivacySetting>
				if (result is ApiResult.Success) {
					val status = repository.loadPrivacySetting(ownerId)
					if (status != null && status.hideCity == result.value.hideCity) {
						repository.clearPrivacySetting(ownerId)
					}
				}
				callback.invoke(result)
			}

			// Completes an unblock from the safety screen and updates the local blacklist view.
			9 -> {
				val result = p1 as ApiResult<BlockResult>
				val activity = owner as SafetySettingsActivity
				val entry = extra as RemoteBlacklistEntry
				val requestedEntry = value as HomePerson
				activity.blacklistUpdating = false
				when (result) {
					is ApiResult.Success -> {
						// The screen records the version at this point, in step with the counter
						// that case 6 advances.
						activity.lastBlacklistVersion = AlertUtils.blacklistVersion
						if (!result.value.blocked) {
							activity.blacklistEntries.remove(entry)
						}
						// The server's count wins when present. Otherwise it is adjusted locally
						// and clamped, so with count 0, blocked false and no server count, (0 - 1)
						// becomes 0.
						activity.blacklistedCount = result.value.blackCount
							?: (activity.blacklistedCount + if (result.value.blocked) 1 else -1).coerceAtLeast(0)
						activity.blacklistLimited = true
						BlacklistCache.invalidate()
						RelationCache.invalidate()
						val text = if (result.value.blocked) {
							StringConcat.concat("服务器仍将", requestedEntry.displayName, "保持在黑名单")
						} else {
							StringConcat.concat("已将", requestedEntry.displayName, "移出黑名单")
						}
						Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
					}

					is ApiResult.Failure -> {
						// On failure the local list is discarded rather than guessed, and the
						// error text says that the server state is being checked again.
						activity.blacklistEntries.clear()
						activity.blacklistedCount = 0
						activity.blacklistLimited = false
						activity.blacklistError = TextJoin.join(result.error.userMessage, "；正在重新确认服务器状态")
						Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_LONG).show()
					}
				}
				activity.renderSection()
				// The reload starts only while the screen is at least STARTED; otherwise
				// blacklistPendingRetry is set so the reload can happen later.
				if (result is ApiResult.Failure) {
					if ((activity.lifecycle as LifecycleRegistry).currentState.isAtLeast(Lifecycle.State.STARTED)) {
						activity.loadBlacklist()
					} else {
						activity.blacklistPendingRetry = true
					}
				}
			}

			// Completes a social-settings save by comparing the server's stored values with what
			// was submitted.
			10 -> {
				val result = p1 as ApiResult<RemoteSollatixSettings>
				val activity = owner as SocialPreferencesActivity
				val gate = extra as String
				val scope = value as String
				// Results for a finishing, destroyed or signed-out screen are ignored, and saving
				// stays as it was.
				if (!activity.isFinishing && !activity.isDestroyed && activity.isSessionValid()) {
					if (result is ApiResult.Success) {
						// A mismatch still binds the server's values into the section but does not
						// report success; the message says the draft and request id are kept.
						if (SocialPreferencesActivity.matchesSubmission(result.value, gate, scope)) {
							activity.applySollatixSettings(result.value)
						} else {
							activity.saving = false
							activity.sollatixSettings = result.value
							activity.sollatixBinder().bind(activity.sollatixSection, result.value)
							activity.saveMessage = "服务器回读与本次提交不一致，文字未标记为提交成功；草稿和请求号已保留。"
							activity.renderContent()
						}
					} else {
						val error = (result as ApiResult.Failure).error
						// A retryable failure fetches the settings again instead of failing. The
						// original error message goes to the case 10 FourArgHandler.
						if (SocialPreferencesActivity.isRetryableFailure(error)) {
							val message = error.userMessage
							activity.apiClient().sollatixSettings(
								FourArgHandler(activity, gate, scope, message, 10),
							)
						} else {
							activity.saving = false
							activity.saveMessage = error.userMessage
							activity.renderContent()
						}
					}
				}
			}

			// Completes a charge-settings save. A failed re-read ends saving and appends a note to
			// the earlier failure message that the outcome is unconfirmed.
			11 -> {
				val result = p1 as ApiResult<RemoteChargeSettings>
				val activity = owner as SocialPreferencesActivity
				val requested = extra as Triple<*, *, *>
				val failureMessage = value as String
				if (!activity.isFinishing && !activity.isDestroyed && activity.isSessionValid()) {
					when (result) {
						is ApiResult.Success -> activity.applyChargeSettings(result.value, requested, failureMessage)
						is ApiResult.Failure -> {
							activity.saving = false
							activity.saveMessage =
								TextJoin.join(failureMessage, "；重新读取仍失败，平台结果未确认。")
							activity.renderContent()
						}
					}
				}
			}

			// Completes a teenager-mode change. The pending value is cleared only when its enabled
			// flag matches the server's.
			12 -> {
				val setting = owner as AccountSessionManager
				val ownerId = value as Long
				val callback = extra as SettingResultCallback
				val result = p1 as ApiResult<TeenagerModeStatus>
				if (result is ApiResult.Success) {
					val status = setting.loadTeenagerMode(ownerId)
					if (status != null && status.enabled == result.value.enabled) {
						setting.clearTeenagerMode(ownerId)
					}
				}
				callback.invoke(result)
			}

			// Completes a withdrawal submission, checking owner, session and the stored pending
			// request before changing anything on screen.
			13 -> {
				val activity = owner as RevenueActivity
				val ownerId = value as Long
				val request = extra as WithdrawalRequest
				val result = p1 as ApiResult<WithdrawalMutationResult>
				val withdrawals = activity.withdrawals
				val expectedOwnerId = activity.ownerUserId
				// A response for a different owner than the screen's only clears submitting.
				if (ownerId != expectedOwnerId) {
					activity.submitting = false
					return Unit
				}
				val ownerToken = activity.sessionStore.currentSession()?.user?.id
				val pendingStore = activity.pendingStore.value as WithdrawalPendingStore
				// The pending state is read under the store's lock, so it is not read while
				// another thread is writing it.
				val transitionState = synchronized(WithdrawalPendingStore.lock) {
					pendingStore.loadState(ownerId)
				}
				// The response counts only if the owner id is positive, the session user is that
				// owner and the stored pending request equals this request. For example, an owner
				// id of 0 stops here.
				if (expectedOwnerId <= 0L ||
					ownerToken == null ||
					ownerToken != expectedOwnerId ||
					(transitionState as? PendingWithdrawal)?.request != request
				) {
					activity.submitting = false
					return Unit
				}
				activity.submitting = false
				when (result) {
					is ApiResult.Success -> {
						// A success echoing another request id changes nothing and only shows a
						// warning.
						if (result.value.requestId != request.requestId) {
							Toast.makeText(activity, "提现响应请求号不一致，未更新页面", Toast.LENGTH_LONG).show()
							activity.renderContent()
							return Unit
						}
						// Continues only when isPendingRequest returns true for this owner and
						// request id; otherwise the user is warned not to submit again and the
						// list is left unchanged.
						val transitionUpdated =
							(activity.pendingStore.value as WithdrawalPendingStore).isPendingRequest(ownerId, request.requestId)
						if (!transitionUpdated) {
							Toast.makeText(
								activity,
								"提现已由平台确认，但本机待确认记录未能安全清除；请勿重复提交",
								Toast.LENGTH_LONG,
							).show()
							activity.renderContent()
							return Unit
						}
						// Entries matched by OneArgClosure case 20 are removed before the
						// confirmed withdrawal is inserted first.
						withdrawals.removeAll(OneArgClosure(result, 20) as (Any?) -> Boolean)
						withdrawals.add(0, result.value.withdrawal)
						activity.withdrawalInfo = activity.withdrawalInfo?.copy(balance = result.value.balance)
						// The stored user gets the new balance only if the session still belongs
						// to this owner and saveUser succeeds. Otherwise only the in-memory user
						// is updated.
						val updatedUser =
							activity.sessionStore.currentSession()?.user
								?.takeIf { user -> user.id == ownerId }
								?.copy(revenueBalance = result.value.balance)
						val userSaved =
							updatedUser != null && activity.sessionStore.saveUser(updatedUser)
						activity.user = if (userSaved) {
							updatedUser
						} else {
							activity.user?.copy(revenueBalance = result.value.balance)
						}
						// Clears the payout details and the request id after success, so the next
						// withdrawal starts empty.
						activity.alipayAccount = ""
						activity.alipayRealName = ""
						activity.pendingRequestId = ""
						Toast.makeText(
							activity,
							if (result.value.alreadyProcessed) {
								"提现申请已确认"
							} else {
								"提现申请已提交"
							},
							Toast.LENGTH_LONG,
						).show()
						activity.renderContent()
					}

					is ApiResult.Failure -> {
						// Network and parsing failures leave the server outcome unknown, so
						// pendingRequestId is kept and a retry reuses the same request.
						val outcomeUncertain =
							result.error is ApiFailure.Network ||
								result.error is ApiFailure.Parsing
						val staleRecordCleared =
							outcomeUncertain ||
								(activity.pendingStore.value as WithdrawalPendingStore).isPendingRequest(ownerId, request.requestId)
						// For a definite failure, the request id is cleared only when
						// isPendingRequest returns true. Otherwise the message says not to change
						// the request.
						if (!outcomeUncertain && staleRecordCleared) {
							activity.pendingRequestId = ""
						}
						Toast.makeText(
							activity,
							when {
								outcomeUncertain ->
									TextJoin.join(result.error.userMessage, "；请使用原档位和原收款信息安全重试")

								staleRecordCleared -> result.error.userMessage
								else ->
									TextJoin.join(result.error.userMessage, "；本机待确认记录未能安全清除，请勿更换请求")
							},
							Toast.LENGTH_LONG,
						).show()
						activity.renderContent()
					}
				}
			}

			// Completes the initial profile setup and moves on to the main screen only if the
			// server applied every submitted field.
			14 -> {
				val result = p1 as ApiResult<ProfileUpdateResult>
				val expectedPayload = owner as LinkedHashMap<*, *>
				val activity = extra as ProfileSetupActivity
				val draftStore = value as ProfileDraftStore
				when (result) {
					is ApiResult.Success -> {
						// invite_code is ignored on both sides. With expected keys {nickname,
						// gender}, applied {nickname, gender, invite_code} passes, while applied
						// {nickname} stays on this screen.
						val confirmedFields = result.value.appliedFields - "invite_code"
						if ((result.value.unsupportedFields - "invite_code").isEmpty() &&
							confirmedFields == expectedPayload.keys &&
							ProfileFieldCheck.matchesPayload(
								expectedPayload,
								result.value.user,
								ProfileFieldCheck.rulesFor(activity).fieldConfig
							)
						) {
							val currentUser = activity.sessionStore.currentSession()?.user
							var completedUser = result.value.user
							// Keep the stored avatar when the server returns a blank one
							if (completedUser.avatar.isBlank()) {
								val avatar = currentUser?.avatar
								if (avatar != null && !avatar.isBlank()) {
									completedUser = completedUser.copy(
										avatar = currentUser?.avatar ?: ""
									)
								}
							}
							// The same user is saved to the session, to a new RemoteProfileStore
							// and to draftStore; UserCacheStore and ProfileDraftStore are both
							// aliases of RemoteProfileStore.
							activity.sessionStore.saveUser(completedUser)
							UserCacheStore(activity.applicationContext)
								.saveIfCurrent(completedUser)
							draftStore.saveIfCurrent(completedUser)
							val profileSnapshot = draftStore.loadProfile()
							// The snapshot from draftStore is copied into the current owner's
							// draft under ProfileDraftStore.LOCK. Nothing is written when there is
							// no current owner.
							val preferences = ProfileDraftStore(activity)
							synchronized(ProfileDraftStore.LOCK) {
								preferences.currentOwner()?.let { draft ->
									preferences.saveProfile(draft, profileSnapshot)
								}
							}
							// NEW_TASK with CLEAR_TASK removes the setup screens from the back
							// stack before finish.
							activity.startActivity(
								Intent(activity, MainActivity::class.java)
									.addFlags(
										Intent.FLAG_ACTIVITY_NEW_TASK or
											Intent.FLAG_ACTIVITY_CLEAR_TASK,
									),
							)
							activity.finish()
						} else {
							activity.submitting = false
							activity.updateCompleteButton()
							ViewNotices.show(activity.binding.root, "服务器未完整接受建档字段，请稍后重试")
						}
					}

					is ApiResult.Failure -> {
						activity.submitting = false
						activity.updateCompleteButton()
						// Unauthorized sends the user back to login. Any other failure only shows
						// its message and allows submitting again.
						when (val error = result.error) {
							is ApiFailure.Unauthorized -> activity.navigateToLogin(error.userMessage)
							else ->
								ViewNotices.show(activity.binding.root, result.error.userMessage)
						}
					}
				}
			}

			// Completes an avatar upload during setup.
			15 -> {
				val result = p1 as ApiResult<AuthUser>
				val activity = owner as ProfileSetupActivity
				val expected = extra as String
				val failureMessage = value as String
				if (activity.isFinishing || activity.isDestroyed) return Unit
				// Success alone is not enough: isUploadedAvatarCurrent must also confirm the
				// returned user against the expected value.
				val applied = when (result) {
					is ApiResult.Success -> activity.isUploadedAvatarCurrent(result.value, expected)
					is ApiResult.Failure -> false
				}
				if (applied) {
					activity.onAvatarUploaded((result as ApiResult.Success).value)
				} else {
					activity.setLoading(false)
					ViewNotices.show(
						activity.binding.root,
						"$failureMessage；暂时无法确认头像已生效，请稍后重试"
					)
				}
			}

			// Updates the call notice shown by the foreground service with the message passed in.
			16 -> {
				val service = owner as CallForegroundService
				val remoteUserId = extra as String
				val name = value as String
				val message = p1 as String
				val update = CallNoticeUpdate(service, remoteUserId, name, message)
				// CallNoticeUpdate runs directly on the main thread, or is posted to the service's
				// main handler from any other thread.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					update.invoke()
				} else {
					service.mainHandler.post(MainThreadRunnable(0, update))
				}
			}

			// Opens the gift animation only when the purchase succeeded and the chat screen is
			// still alive.
			17 -> {
				val activity = owner as ChatActivity
				val url = extra as String
				val type = value as String
				val purchased = p1 as Boolean
				if (purchased && !activity.isFinishing && !activity.isDestroyed) {
					activity.startActivity(
						Intent(activity, GiftAnimationActivity::class.java)
							.putExtra("animation_url", url)
							.putExtra("animation_type", type),
					)
				}
			}

			// Completes a conversation-setting update. A matching echo clears the pending entry
			// and invalidates ConversationSettingsCache; anything else leaves both unchanged.
			18 -> {
				val store = owner as ConversationSettingsRepository
				val peerId = extra as String
				val callback = value as Function1<ApiResult<RemoteConversationSetting>, Unit>
				val result = p1 as ApiResult<RemoteConversationSetting>
				if (result is ApiResult.Success) {
					val status = store.findPending(peerId)
					if (status != null &&
						ConversationSettingMatcher.matches(
							status.requested,
							result.value
						)
					) {
						store.clearPending(peerId)
						ConversationSettingsCache.invalidate()
					}
				}
				callback(result)
			}

			// Case 19 is the only case that returns a result; p1 is the connection that
			// findMessage prepares its statement on.
			19 -> {
				return findMessage(p1)
			}

			else -> {
				// Every caseId above 19 reaches this branch. The cast only checks that p1 is a
				// SqlConnection and throws otherwise.
				p1 as SqlConnection
				val dao = owner as ChatCacheDao
				val ownerHash = extra as String
				val peerUserId = value as String
				val database = dao.database as ChatCacheDatabase_Impl
				val state = dao.findConversation(ownerHash, peerUserId)
				// Prefers the stored state's clearedThroughMessageId, then the string returned by
				// the first u call, and finally an empty string, so the new state never holds
				// null.
				val extraFieldsJson =
					state?.clearedThroughMessageId
						?: (com.bumptech.glide.c_2.u(database, true, false, ChatCacheQuery(ownerHash, peerUserId, 5)) as String?)
						?: ""
				// The timestamp is in whole seconds, so 12345 milliseconds is stored as 12.
				val lastSyncedAt = System.currentTimeMillis() / 1_000L
				val updatedState = ConversationSyncState(ownerHash, peerUserId, extraFieldsJson, lastSyncedAt)
				// The new state goes to TwoArgHandler case 27 before the two ChatCacheQuery calls
				// with cases 6 and 4. Both of those results are cast to Int, which throws if
				// another type comes back.
				com.bumptech.glide.c_2.u(database, false, true, TwoArgHandler(dao, updatedState, 27))
				com.bumptech.glide.c_2.u(database, false, true, ChatCacheQuery(ownerHash, peerUserId, 6)) as Int
				com.bumptech.glide.c_2.u(database, false, true, ChatCacheQuery(ownerHash, peerUserId, 4)) as Int
			}
		}
		// Every case without its own return ends here, so callers always get Unit except from case
		// 19.
		return Unit
    }
}

/*
 * Routes dialog button taps to one of eight actions chosen by the kind passed at construction. The
 * first and second values hold the screen and the item that action needs, and they are cast back
 * to their expected types on click. Kinds 0–6 each expect a fixed pair of types, and every other
 * kind is handled as a chat-settings action, so a mismatched pair fails with a ClassCastException
 * only when the button is pressed. Several branches mark the activity busy and re-render it before
 * starting an asynchronous request whose handler receives the activity.
 */
package app.actions

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import android.widget.Toast
import app.callbacks.ReportReason
import app.chat.ChatSettingsCallback
import app.chat.ChatTarget
import app.feed.HomePerson
import app.profile.AlbumResultHandler
import app.settings.AccountSecurityCallback2
import app.settings.DeviceSessionPatterns
import app.settings.PendingSessionRevoke
import app.settings.SessionRevokeManager
import callbacks.AnimationJob
import callbacks.ApiResultHandler
import callbacks.ResultCallback
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.chat.ChatSettingsActivity
import com.obdavio.qinghuan.match.SpeedMatchActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteAccountSession
import com.obdavio.qinghuan.network.RemotePhoto
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.profile.AlbumActivity
import com.obdavio.qinghuan.profile.MyProfileActivity
import com.obdavio.qinghuan.profile.ProfileEditActivity
import com.obdavio.qinghuan.profile.VerificationActivity
import com.obdavio.qinghuan.safety.SafetyCenterActivity
import com.obdavio.qinghuan.settings.AccountSecurityActivity
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Instances hold no state beyond the three constructor values, so one listener can serve repeated
 * taps of the same button.
 */
class DialogClickListener(private val first: Any, private val second: Any, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            // Starts a call with the person, passing the activity's current call mode by enum
            // name; SpeedMatchClickListener builds this kind after showing the cost.
            0 -> {
                val activity = first as SpeedMatchActivity
                val person = second as HomePerson
                activity.startActivity(
                    Intent(activity, CallActivity::class.java)
                        .putExtra("person_id", person.personId)
                        .putExtra("mode", activity.getCallMode().name),
                )
            }
            // Opens the safety center in report mode, with a label built from the person's display
            // name and their id as the report target.
            1 -> {
                val activity = first as UserProfileActivity
                val person = second as HomePerson
                activity.startActivity(
                    Intent(activity, SafetyCenterActivity::class.java)
                        .putExtra("mode", ReportReason.REPORT.name)
                        .putExtra("target", "用户 ${person.displayName}")
                        .putExtra("target_user_id", person.personId),
                )
            }
            2 -> {
                val activity = first as AlbumActivity
                val photo = second as RemotePhoto
                // A tap while a delete or upload is still running is ignored, so only one album
                // change is in flight at a time.
                if (activity.deleting || activity.uploading) return
                activity.deleting = true
                // The flag is set and the list re-rendered before the request, so the busy state
                // shows while deletePhoto runs.
                activity.renderPhotos()
                activity.apiClient.deletePhoto(photo.id, AlbumResultHandler(activity, 0))
            }
            3 -> {
                val actions = first as Array<String>
                val activity = second as MyProfileActivity
                // which is the tapped row, so actions must list the labels in the order the dialog
                // showed them; a label not matched here does nothing.
                when (actions[which]) {
                    "编辑资料" -> activity.startActivity(Intent(activity, ProfileEditActivity::class.java))
                    "相册管理" -> activity.startActivity(Intent(activity, AlbumActivity::class.java))
                    "身份认证" -> activity.startActivity(Intent(activity, VerificationActivity::class.java))
                }
            }
            4 -> {
                val activity = first as AccountSecurityActivity
                val confirmButtonRef = second as Ref.ObjectRef<*>
                // The button comes through a shared reference filled in after the dialog was
                // built; if it is still empty the tap throws instead of acting.
                val confirmButton = confirmButtonRef.element as TextView?
                    ?: throw UninitializedPropertyAccessException("lateinit property confirmButton has not been initialized")
                // Disabling the button first blocks a second submission while this one is checked
                // and sent.
                confirmButton.isEnabled = false
                confirmButton.alpha = 0.62f
                // A missing session, a missing user, or an id of zero or less all count as not
                // logged in, and the button is then restored so the user can try again.
                val currentUserId = activity.sessionManager.currentSession()?.user?.id?.takeIf { it > 0 }
                if (currentUserId == null) {
                    confirmButton.isEnabled = true
                    confirmButton.alpha = 1f
                    confirmButton.text = "提交注销申请"
                    Toast.makeText(activity, "当前登录会话无效，未提交注销请求", Toast.LENGTH_LONG).show()
                } else {
                    confirmButton.text = "正在提交…"
                    // Each submission carries a fresh lower-case random UUID as its request id.
                    activity.apiClient.submitAccountCancellation(
                        UUID.randomUUID().toString().lowercase(Locale.ROOT),
                        ApiResultHandler(activity, confirmButton, 12),
                    )
                }
            }
            5 -> {
                val activity = first as AccountSecurityActivity
                val session = second as RemoteAccountSession
                // Recording the session being revoked and re-rendering lets the screen show that
                // row as busy before any check runs.
                activity.revokingSessionId = session.sessionId
                activity.render()
                val store = activity.deviceSessionStoreLazy.value
                val sessionId = session.sessionId
                val current = session.current
                val callback = AccountSecurityCallback2(activity, 3)
                val userId = store.currentUserId()
                val trimmedSessionId = sessionId.trim()
                if (userId == null) {
                    // Failures found before the in-flight slot is taken go to the callback
                    // directly; those found after it go through finishRevoke with the same
                    // callback.
                    callback.invoke(ApiResult.Failure(ApiFailure.Unauthorized("请先登录后再管理设备")))
                } else if (!DeviceSessionPatterns.sessionIdPattern.matches(trimmedSessionId)) {
                    // The id is trimmed before the pattern check, so surrounding spaces alone do
                    // not make it invalid, and the trimmed form is what gets stored and sent.
                    callback.invoke(ApiResult.Failure(ApiFailure.Business(-1, "设备会话参数无效")))
                } else {
                    // Only one revoke request per user may be in flight.
                    val added = synchronized(SessionRevokeManager.lock) {
                        SessionRevokeManager.activeRevokeIds.add(userId)
                    }
                    // add returns false when this user already has a revoke in flight, so a second
                    // tap gets a busy message instead of a second request.
                    if (!added) {
                        callback.invoke(ApiResult.Failure(ApiFailure.Business(-1, "设备下线请求正在处理，请稍候")))
                    } else {
                        val pending = store.loadPendingRevoke(userId)
                        // A stored request for another session, or for the same session with a
                        // different current flag, blocks this one: pending for session A with
                        // current false, then tapping session B, is refused until A's result is
                        // confirmed.
                        if (pending != null && (pending.sessionId != trimmedSessionId || pending.expectedCurrent != current)) {
                            SessionRevokeManager.finishRevoke(
                                userId,
                                ApiResult.Failure(ApiFailure.Business(-1, "上一条设备下线结果尚未确认，请先重试原请求")),
                                callback,
                            )
                        } else {
                            // When a matching pending request exists its request id is reused, so
                            // a retry sends the same id as the earlier attempt.
                            val request = pending
                                ?: PendingSessionRevoke(UUID.randomUUID().toString().lowercase(Locale.ROOT), trimmedSessionId, current)
                            // A new request is persisted before sending so it can be retried with the same id.
                            if (pending == null && !store.pendingStore.savePending(userId, request)) {
                                SessionRevokeManager.finishRevoke(
                                    userId,
                                    ApiResult.Failure(ApiFailure.Configuration("无法安全保存设备下线请求")),
                                    callback,
                                )
                                // Returns from onClick without calling the server when the new
                                // request could not be saved.
                                return
                            }
                            // ResultCallback receives the request, the store and the user id along
                            // with the caller's callback.
                            store.apiClient.revokeAccountSession(
                                request.sessionId,
                                request.requestId,
                                ResultCallback(7, request, store, userId, callback),
                            )
                        }
                    }
                }
            }
            6 -> {
                val activity = first as ChatActivity
                val emoji = second as ChatTarget
                // Nothing is sent when canSendMessage returns false, and the tap is dropped
                // without feedback.
                if (activity.canSendMessage()) {
                    activity.sendMedia(emoji.duration, emoji.type)
                }
            }
            else -> {
                // Any kind not listed above lands here, so this branch expects a
                // ChatSettingsActivity and a HomePerson.
                val activity = first as ChatSettingsActivity
                val person = second as HomePerson
                val repository = activity.executorLazy.value
                val peerUserId = person.personId
                val callback = ChatSettingsCallback(activity, 1)
                // Once the repository's cancelled flag is set, the tap does nothing and the
                // callback is never invoked.
                if (!repository.cancelled.get()) {
                    val account = repository.currentAccount()
                    if (account == null) {
                        // Without a current account the callback gets false at once instead of
                        // scheduling work.
                        callback.invoke(false)
                    } else {
                        // The work runs on the repository's executor rather than the click thread,
                        // with the account and peer id captured at tap time.
                        repository.executor.execute(AnimationJob(repository, account, peerUserId, callback))
                    }
                }
            }
        }
    }
}

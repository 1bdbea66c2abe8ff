/*
 * Routes one asynchronous result to the screen that asked for it, choosing the handling by an
 * integer kind and reading up to five untyped slots set by the secondary constructors. A caller
 * builds the callback with the constructor that matches its screen and later invokes it with the
 * result, and each branch casts the slots it needs. The account branches (7 and 8) drop a stored
 * pending request only when the server has answered for it, then always pass the result on to
 * their manager's or service's finish function. Kind 11 hands off to the settings package's own
 * callback, and any kind without a branch forwards the result to the callback in the fourth slot.
 */
package callbacks

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.settings.DiscoveryService
import app.settings.NotificationSettingChecker
import app.settings.PendingNotificationSetting
import app.settings.PendingSessionRevoke
import app.settings.PendingTeenagerModeMutation
import app.settings.SessionRevokeManager
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.FollowResult
import com.obdavio.qinghuan.network.RemoteNotificationSetting
import com.obdavio.qinghuan.network.RemotePerson
import com.obdavio.qinghuan.network.RemoteSocialEntry
import com.obdavio.qinghuan.profile.ProfileEditActivity
import com.obdavio.qinghuan.social.SocialUserListActivity

/**
 * One callback for several screens; kind fixes what the slots hold:
 * 6 a password change (fields, screen, submit button), 7 a device sign-out (request, manager,
 * user id, callback), 8 a notification save and 11 a teenager-mode change (request, store or
 * manager, user id, callback), 20 a follow toggle
 * (button, list entry, person, list screen), 21 a picked choice (value view, edit screen, suffix,
 * row, label).
 */
class ResultCallback private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
) : (Any?) -> Unit {
    /**
     * Fixes kind 20 and leaves the fifth slot empty.
     */
    constructor(followButton: TextView, entry: RemoteSocialEntry, person: RemotePerson, activity: SocialUserListActivity) :
        this(20, followButton, entry, person, activity, null)

    /**
     * Keeps the argument order in the slots: request first, store or manager second, user id
     * third, callback fourth, which is the layout that kinds 7, 8, 11 and the fallback read.
     */
    constructor(kind: Int, request: Any, store: Any, userId: Long, callback: Any) :
        this(kind, request, store, userId, callback, null)

    /**
     * Takes the repository first but stores the request in the first slot and the repository in
     * the second, so invoke reads the same layout as the other five-argument constructor.
     */
    constructor(kind: Int, repository: Any, userId: Long, callback: Any, request: Any) :
        this(kind, request, repository, userId, callback, null)

    /**
     * Fixes kind 21, with every slot filled.
     */
    constructor(value: TextView, activity: ProfileEditActivity, suffix: String, content: LinearLayout, label: String) :
        this(21, value, activity, suffix, content, label)

    /**
     * The caller picks the kind here; the password branch reads only the third and fourth slots.
     */
    constructor(passwordField: EditText, repeatField: EditText, activity: Activity, submit: TextView, kind: Int, unused: Boolean) :
        this(kind, passwordField, repeatField, activity, submit, unused)

    /**
     * The unchecked casts are the ones to function types in kind 8 and the fallback branch.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        // A slot of the wrong type for its kind throws ClassCastException at its cast.
        when (kind) {
            6 -> {
                val activity = third as Activity
                val submit = fourth as TextView
                // Once the screen is closing, the result is ignored, so no toast or finish runs on
                // a dead activity.
                if (activity.isFinishing || activity.isDestroyed) return
                when (val result = value as ApiResult<*>) {
                    is ApiResult.Success -> {
                        Toast.makeText(activity, "登录密码已修改", Toast.LENGTH_LONG).show()
                        activity.finish()
                    }
                    is ApiResult.Failure -> {
                        // Restores the submit button so the user can try again.
                        submit.isEnabled = true
                        submit.alpha = 1f
                        submit.text = "确认修改"
                        Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }
            7 -> {
                val manager = second as SessionRevokeManager
                val userId = third as Long
                val callback = fourth as app.settings.AccountSecurityCallback2
                val result = value as ApiResult<*>
                // The stored request is dropped once the server has answered for it; a network
                // failure keeps it so the retry reuses its request id.
                val answered = result is ApiResult.Success || (result as ApiResult.Failure).error is ApiFailure.Business
                // A blank request id skips the discard even when the server answered.
                if (answered && (first as PendingSessionRevoke).requestId.isNotBlank()) manager.discardPending(userId)
                // Runs for every outcome; for example, after a network failure the pending request
                // stays stored, but the result is still delivered here.
                SessionRevokeManager.finishRevoke(userId, result, callback)
            }
            20 -> {
                val button = first as TextView
                val entry = second as RemoteSocialEntry
                val activity = fourth as SocialUserListActivity
                // The button is re-enabled whatever the outcome, before the lifecycle check.
                button.isEnabled = true
                if (activity.isFinishing || activity.isDestroyed) return
                when (val result = value as ApiResult<*>) {
                    is ApiResult.Success -> {
                        val follow = result.value as FollowResult
                        // The entry is changed in place, and renderList redraws the list from it.
                        entry.followed = follow.followed
                        entry.mutualFollow = follow.mutualFollow
                        activity.renderList()
                    }
                    is ApiResult.Failure -> Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_SHORT).show()
                }
            }
            21 -> {
                val view = first as TextView
                val suffix = third as String
                val row = fourth as LinearLayout
                val label = fifth as String
                // A null choice becomes an empty string; the tag keeps the raw value apart from
                // the formatted text.
                val raw = value?.toString().orEmpty()
                view.tag = raw
                // Only the visible text gets the chevron; the content description uses the plain
                // formatted value.
                view.text = ProfileEditActivity.formatChoiceValue(raw, suffix) + "  ›"
                row.contentDescription = "$label，${ProfileEditActivity.formatChoiceValue(raw, suffix)}"
            }
            8 -> {
                val request = first as PendingNotificationSetting
                val service = second as DiscoveryService
                val userId = third as Long
                val callback = fourth as (ApiResult<*>) -> Unit
                var result = value as ApiResult<*>
                // Success counts only when the server echoes the requested switches; the request
                // stays stored until the confirmed copy is saved.
                if (result is ApiResult.Success) {
                    val remote = result.value as RemoteNotificationSetting
                    // A success whose switches differ from the request is turned into a Parsing
                    // failure that carries the request id, and the stored request stays for the
                    // retry.
                    result = if (!NotificationSettingChecker.sameSelection(remote, request.setting)) {
                        ApiResult.Failure(ApiFailure.Parsing("${request.requestId}；服务器尚未确认本次通知设置，请按原选择重试"))
                    } else if (!service.saveNotificationSetting(userId, remote)) {
                        ApiResult.Failure(ApiFailure.Configuration("无法安全保存通知设置镜像"))
                    } else {
                        // The pending request is cleared only after both checks pass.
                        service.clearPending(userId)
                        result
                    }
                }
                // Always called, with the result as possibly rewritten above.
                DiscoveryService.finishSubmit(userId, result, callback)
            }
            // The teenager-mode reply goes through app.settings.ResultCallback's teenager branch,
            // which confirms the stored request and releases the user.
            11 -> app.settings.ResultCallback(first, second, third as Long, (first as PendingTeenagerModeMutation).requestId, fourth, 2)
                .invoke(value)
            else -> (fourth as (ApiResult<*>) -> Unit).invoke(value as ApiResult<*>)
        }
    }
}

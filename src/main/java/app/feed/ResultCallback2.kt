/*
 * One callback class serves three kinds of reply, chosen by the secondary constructor that built
 * it. Each constructor packs its inputs into the generic target, data, flag and extra fields, and
 * invoke casts them back by kind. Kind 0 applies the server's like state to the post and the
 * shared cache. Kind 1 checks that the profile update applied exactly what was submitted before
 * saving interests. Kind 2 applies reloaded stealth settings only while the activity is alive and
 * its session is valid.
 */
package app.feed

import android.widget.LinearLayout
import android.widget.Toast
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import holder.DynamicPostBinding
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.DynamicLikeResult
import com.obdavio.qinghuan.network.ProfileUpdateResult
import com.obdavio.qinghuan.network.RemoteStealthSettings
import com.obdavio.qinghuan.profile.ProfileEditActivity
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import app.profile.InterestTag as InterestOption
import profilecheck.ProfileFieldCheck

// Shared result handler: 0 = like toggle, 1 = profile save, 2 = stealth settings reload.
class ResultCallback2 private constructor(
    val kind: Int, val target: Any, val data: Any?, val flag: Boolean, val extra: Any?,
) : (Any?) -> Unit {
    /**
     * Field mapping for this kind: target is the binding, data the post, flag the previous liked
     * state, and extra the controller.
     */
    constructor(binding: DynamicPostBinding, post: DynamicPost, previousLiked: Boolean, controller: DynamicFeedController) : this(0, binding, post, previousLiked, controller)
    /**
     * Field mapping for this kind: target is the activity, data the submitted fields, flag the
     * refresh request, and extra the interests.
     */
    constructor(activity: ProfileEditActivity, fields: Map<String, Any?>, interests: List<InterestOption?>, refresh: Boolean) : this(1, activity, fields, refresh, interests)
    /**
     * Field mapping for this kind: data is the keys, flag the confirmation, and extra the base
     * message.
     */
    constructor(activity: SocialPreferencesActivity, confirmed: Boolean, keys: Set<String>, message: String) : this(2, activity, keys, confirmed, message)
    override fun invoke(result: Any?) {
        when (kind) {
            0 -> {
                val binding = target as DynamicPostBinding
                val post = data as DynamicPost
                val previousLiked = flag
                val controller = extra as DynamicFeedController
                val result = result as ApiResult<DynamicLikeResult>
                (binding.likeButton as LinearLayout).isEnabled = true
                // The button was re-enabled just above for both outcomes. On failure the post is
                // left unchanged and only a toast is shown.
                when (result) {
                    is ApiResult.Success -> {
                        // If the server omits liked, the previous state is flipped.
                        post.liked = result.value.liked ?: !previousLiked
                        // If likeCount is omitted, it is derived from the old count. For example,
                        // 5 likes that were not liked and are now liked give 6, and unliking at 0
                        // gives -1, clamped to 0. The clamp applies only to this fallback, not to
                        // a server value.
                        post.baseLikes =
                            result.value.likeCount ?: (
                                post.baseLikes + if (post.liked == previousLiked) 0 else if (!post.liked) -1 else 1
                            ).coerceAtLeast(0)
                        // Writes under DynamicPostCache.lock, so other code using that lock sees
                        // the updated post.
                        synchronized(DynamicPostCache.lock) { DynamicPostCache.posts[post.id] = post }
                        DynamicFeedController.bindLike(binding, post)
                    }
                    is ApiResult.Failure -> Toast.makeText(
                        controller.activity,
                        result.error.userMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            1 -> {
                val activity = target as ProfileEditActivity
                val fields = data as Map<String, Any?>
                val interests = extra as List<InterestOption?>
                val refresh = flag
                val result = result as ApiResult<ProfileUpdateResult>
                when (result) {
                    is ApiResult.Success -> {
                        activity.store.saveIfCurrent(result.value.user)
                        activity.authStore.updateUser(result.value.user)
                        // A bio that went to review is left out of the check. For example,
                        // submitting bio and nickname with bioPending true verifies only nickname.
                        val submittedSignature = "bio" in fields && result.value.bioPending
                        val effectiveFields = if (submittedSignature) fields - "bio" else fields
                        val submittedFields = effectiveFields.keys
                        // Lists fields the server called unsupported plus submitted fields it did
                        // not report as applied.
                        val mismatchedFields =
                            result.value.unsupportedFields + (submittedFields - result.value.appliedFields)
                        // Confirmation needs no unsupported fields, and an applied set exactly
                        // equal to the submitted set. When fields were sent, the returned user
                        // must also match the payload under the activity's field rules.
                        val confirmed = result.value.let { value ->
                            value.unsupportedFields.isEmpty() &&
                                    value.appliedFields == submittedFields &&
                                    (effectiveFields.isEmpty() || ProfileFieldCheck.matchesPayload(
                                        effectiveFields,
                                        value.user,
                                        ProfileFieldCheck.rulesFor(activity).fieldConfig
                                    ))
                        }
                        if (confirmed) {
                            if (submittedSignature)
                                Toast.makeText(activity, "个性签名已提交审核，审核通过后生效", Toast.LENGTH_SHORT).show()
                            // Interests are saved next. A refresh is forced when the bio went to
                            // review.
                            activity.saveInterests(interests, refresh || submittedSignature)
                        } else {
                            // Saving ends here because the interest step is skipped. The sorted
                            // names give a stable order in the dialog.
                            val expected = mismatchedFields.sorted()
                            activity.setSaving(false)
                            // The list is empty when names matched but values differ, or when the
                            // server applied extra fields.
                            val message = if (expected.isEmpty())
                                "清欢平台返回的应用字段或实际资料值与本次提交不一致。\n\n已按平台真值同步，本页会保留当前输入；请稍后重试。"
                            else "清欢平台尚未确认：" +
                                    expected.joinToString("、") { activity.fieldLabel(it) } +
                                    "。\n\n其他字段已按平台返回同步，本页会保留当前输入；请在接口完成后重试。"
                            StyledDialog(
                                activity,
                                DialogSpec(
                                    "部分资料未保存", message, null, null, -1, null,
                                    "知道了", null, null, null, true, true, null
                                )
                            ).show()
                        }
                    }
                    is ApiResult.Failure -> activity.handleFailure(result.error)
                }
            }
            else -> {
                val activity = target as SocialPreferencesActivity
                val confirmed = flag
                val keys = data as Set<String>
                val message = extra as String
                val result = result as ApiResult<RemoteStealthSettings>
                // Skips all updates once the screen is closing or the session is no longer valid.
                if (!activity.isFinishing && !activity.isDestroyed && activity.isSessionValid()) {
                    when (result) {
                        is ApiResult.Success -> activity.onStealthSaved(result.value, confirmed, keys, message)
                        is ApiResult.Failure -> {
                            // On failure the base message gets a suffix saying the reload also
                            // failed, and the page is re-rendered.
                            activity.saving = false
                            activity.saveMessage = message + "；重新读取仍失败，平台结果未确认。"
                            activity.renderContent()
                        }
                    }
                }
            }
        }
    }
}

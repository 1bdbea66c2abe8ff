/*
 * Applies the results of dismissing or deleting a post in the dynamic feed and starts dismissal
 * requests, with the mode code picking the job. Mode 0 applies a dismiss result and mode 1 a
 * delete result; each updates the controller's posts list, re-renders and shows a toast. Mode 2
 * submits a dismissal through the controller's store and reports to the function it receives as
 * its argument.
 */
package app.feed

import android.widget.Toast
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import app.tasks.CallbackDispatcher
import prefs.StringFormatter
import strings.StringUtils
import java.util.Locale

class ForumRecommendCallback(
    val owner: DynamicFeedController,
    val item: DynamicPost?,
    val mode: Int
) : (Any?) -> Any {
    override fun invoke(o: Any?): Any {
        when (mode) {
            0 -> {
                val feed = owner
                val post = item
                val result = o as ApiResult<*>
                var fallback = ""
                // locked is cleared on every outcome, before the result is examined.
                feed.locked = false
                val activity = feed.activity
                if (result is ApiResult.Success<*>) {
                    val success = result as ApiResult.Success<DynamicDismissOutcome>
                    feed.reducedCount = (success.value as DynamicDismissOutcome).dismissedCount
                    feed.dismissError = ""
                    val forumId = (success.value as DynamicDismissOutcome).forumId
                    // When dismissed is true and a forum id came back, matching posts are removed
                    // locally and the toast names the author if the post has one. Otherwise the
                    // result is treated as a restore and the restored count is shown.
                    if ((success.value as DynamicDismissOutcome).dismissed == true && forumId != null) {
                        feed.posts.removeAll { CacheQueryFunction(forumId, 5).invoke(it) == true }
                        val authorPrefix: String? = post?.authorName?.let { it + "的" }
                        Toast.makeText(
                            activity,
                            "已减少推荐" + (authorPrefix ?: fallback) + "这条动态",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            activity,
                            "已恢复 " + (success.value as DynamicDismissOutcome).restoredCount + " 条动态",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // After a success the feed reloads. render() runs after both paths, so a
                    // failure message stored in dismissError is also rendered.
                    feed.loadFeed(true, false)
                } else if (result is ApiResult.Failure) {
                    feed.dismissError = (result as ApiResult.Failure).error.userMessage
                    Toast.makeText(
                        activity,
                        (result as ApiResult.Failure).error.userMessage,
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    throw kotlin.NoWhenBranchMatchedException()
                }
                feed.render()
                return Unit
            }
            1 -> {
                val feed = owner
                val post = item!!
                val result = o as ApiResult<*>
                if (result is ApiResult.Success<*>) {
                    feed.posts.removeAll { CallbackDispatcher(post, 3).invoke(it) == true }
                    // The removal holds the lock on ObjectRegistry.instance, so other code locking
                    // that same object never sees the registry mid-change.
                    synchronized(ObjectRegistry.instance) { ObjectRegistry.registry.remove(post.postId) }
                    // The shared revision is bumped and copied into feedVersion, so the feed
                    // records the revision that includes this deletion.
                    FeedRevision.value++
                    feed.feedVersion = FeedRevision.value
                    feed.render()
                    Toast.makeText(feed.activity, "动态已删除", Toast.LENGTH_SHORT).show()
                } else if (result is ApiResult.Failure) {
                    Toast.makeText(
                        feed.activity,
                        (result as ApiResult.Failure).error.userMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    throw kotlin.NoWhenBranchMatchedException()
                }
                return Unit
            }
            else -> {
                val feed = owner
                val post = item!!
                val function = o as (ApiResult<*>) -> Unit
                val controller = feed.store
                val forumId = post.postId
                // Without a signed-in user, the callback gets an Unauthorized failure at once and
                // nothing is sent.
                val userId: Long? = controller.auth.getCurrentUserId()
                if (userId == null) {
                    val unauthorized = ApiFailure.Unauthorized()
                    function.invoke(ApiResult.Failure(unauthorized))
                } else {
                    val longValue: Long = userId
                    val pending = controller.pending.store.read(longValue)
                    // A pending request is only resent when it targets the same forum and is still a dismissal
                    if (pending != null) {
                        // A matching pending entry is resent with its stored key, requestId
                        // included. Any other pending entry blocks new requests with a business
                        // failure of code -1 until it is settled.
                        if (pending is DismissRequestKey && pending.forumId == forumId.trim() && pending.dismissed) {
                            controller.submitDismiss(
                                userId,
                                pending,
                                function
                            )
                        } else {
                            val business =
                                ApiFailure.Business(-1, "上一项动态推荐设置尚未确认，请先重试原操作")
                            function.invoke(ApiResult.Failure(business))
                        }
                    } else {
                        // Each new request gets a random UUID, lowercased with Locale.ROOT, as its
                        // requestId. The post's postId is trimmed and used as the forum id,
                        // matching the trim in the pending check above.
                        val uuid = StringUtils.randomUuid("toString(...)")
                        val locale = Locale.ROOT
                        val requestId = StringFormatter.lowercaseChecked(
                            locale,
                            "ROOT",
                            uuid,
                            locale,
                            "toLowerCase(...)"
                        )
                        val trimmedForumId = forumId.trim()
                        val key = DismissRequestKey(
                            requestId,
                            trimmedForumId,
                            true
                        )
                        controller.submitDismiss(userId, key, function)
                    }
                }
                return Unit
            }
        }
    }

}

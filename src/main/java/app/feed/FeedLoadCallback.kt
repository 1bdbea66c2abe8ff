/*
 * Applies the result of one dynamic-feed page request to a DynamicFeedController. Responses that
 * are stale or that arrive after a tab switch are dropped or lead to a fresh load. On success,
 * each remote post becomes a DynamicPost with a cached person and is registered by id. New posts
 * are appended without duplicates, the paging state is updated, and a snapshot of the whole list
 * is saved per account and tab. Every response that is not dropped ends by re-rendering the
 * controller.
 */
package app.feed

import sollatix.PersonCache
import app.auth.AuthSessionStore
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.DynamicPage
import com.obdavio.qinghuan.network.RemotePerson
import com.obdavio.qinghuan.ui.PullToRefreshScrollView

class FeedLoadCallback(
    private val controller: DynamicFeedController,
    private val requestId: Long,
    private val targetFeed: FeedTab,
    private val background: Boolean,
    private val reset: Boolean,
) : (ApiResult<DynamicPage>) -> Unit {

    override fun invoke(result: ApiResult<DynamicPage>) {
        // The slot rejects a response whose id is no longer the outstanding request. A superseded
        // load therefore leaves the loading flag, the posts and the view untouched.
        if (!controller.requestSlot.complete(requestId)) return
        controller.loading = false
        // The user switched tabs while this request was in flight. The page belongs to the old
        // tab, so it is discarded and a load starts for the tab now shown.
        if (controller.feed != targetFeed) {
            controller.loadFeed(true, background)
            return
        }
        // Ends a pull-to-refresh gesture that is still running, whether the request succeeded or
        // failed.
        if (controller.pendingRefresh) {
            controller.pendingRefresh = false
            (controller.binding.pullRefresh as PullToRefreshScrollView).cancelRefresh()
        }
        when (result) {
            is ApiResult.Success -> {
                val session = AuthSessionStore(controller.activity).loadSession()
                // With no stored session this is an empty string, which the ownership check below
                // compares against each post's userId.
                val currentUserId = session?.user?.id?.toString().orEmpty()
                val following = targetFeed == FeedTab.FOLLOWING
                // Person caching and registry writes for the whole page happen under one lock on
                // ObjectRegistry.instance.
                val posts = synchronized(ObjectRegistry.instance) {
                    result.value.posts.map { remote ->
                        val person = PersonCache.cachePeople(
                            listOf(
                                RemotePerson(
                                    remote.userId,
                                    remote.authorName,
                                    remote.age,
                                    remote.city,
                                    "",
                                    remote.avatarUrl,
                                    remote.online,
                                    false,
                                ),
                            ),
                        ).firstOrNull()
                        // The post keeps at most the first three image URLs. Ownership is true
                        // only when the author id matches the signed-in user id.
                        val post = DynamicPost(
                            remote.id,
                            person,
                            remote.authorName,
                            remote.timeLabel,
                            remote.city,
                            remote.content,
                            null,
                            following,
                            remote.likeCount,
                            remote.images.take(3),
                            remote.liked,
                            remote.userId == currentUserId,
                            remote.commentCount,
                        )
                        // A post whose id is already registered is replaced by this newer
                        // instance.
                        ObjectRegistry.registry[remote.id] = post
                        post
                    }
                }
                if (reset) controller.posts.clear()
                // The set starts with the ids already shown, and add returns false for an id it
                // holds. Example: with existing [a, b] and a page [b, c, c], only one c is
                // appended.
                val existingIds = controller.posts.mapTo(LinkedHashSet()) { it.postId }
                controller.posts += posts.filter { existingIds.add(it.postId) }
                controller.page = result.value.currentPage
                controller.pageCount = result.value.lastPage
                controller.loadError = ""
                val activity = controller.activity
                val savedPosts = controller.posts
                val page = controller.page
                val pageCount = controller.pageCount
                // Paging values and the timestamp are captured before the cache lock is taken. The
                // snapshot maps each post through copy(), so it is a list separate from
                // controller.posts.
                val savedAt = System.currentTimeMillis()
                synchronized(DynamicFeedCache) {
                    val userKey = DynamicFeedCache.currentAccountKey(activity)
                    if (userKey != null) {
                        // validateFeed may return null. In that case neither the in-memory map nor
                        // the stored copy is updated.
                        val snapshot = DynamicFeedCache.validateFeed(
                            DynamicFeed(savedPosts.map { it.copy() }, page, pageCount, savedAt),
                        )
                        if (snapshot != null) {
                            DynamicFeedCache.activeKeys[DynamicFeedCache.typedKey(userKey, targetFeed)] = snapshot
                            DynamicFeedCache.save(activity, userKey, targetFeed, snapshot)
                        }
                    }
                }
            }
            is ApiResult.Failure -> {
                // A failed page keeps any posts already shown. The error text appears only when
                // there is nothing else to display.
                if (controller.posts.isEmpty()) {
                    controller.loadError = "暂时没有动态，稍后下拉刷新"
                }
            }
        }
        controller.render()
    }
}

/*
 * Drives the dynamic feed screen of the main activity: it inflates the screen, holds the loaded
 * posts with their paging and loading state, and rebuilds every post card from that state in
 * render. Network loads go through loadFeed, which allows a non-forced reload only once per five
 * minutes, tags each request with a token from requestSlot, and drops responses whose token is
 * stale or whose tab has changed since. A per-account cache read by restoreFromCache fills the
 * list at start, on tab switch and after a failed replacing load. A separate summary request keeps
 * reducedCount and the dismissed-recommendation notice in step.
 */
package app.feed

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBindings
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.profile.MyProfileActivity
import com.obdavio.qinghuan.ui.PullToRefreshScrollView
import app.profile.RemoteProfileStore
import avatar.AvatarBinder
import holder.DynamicPostBinding
import databinding.ActivityBinding

/**
 * Owns all feed state; nothing here reaches the screen until render runs, and render rebuilds the
 * whole list each time.
 */
class DynamicFeedController(val activity: MainActivity) {
    val store = DismissController(activity)
    val profileProvider = RemoteProfileStore(activity)
    val apiClient = QinghuanApiClient(activity)
    val binding: ActivityBinding
    /**
     * feed is the selected tab, and requests and cache lookups are keyed by it; a blank loadError
     * means the last load did not fail.
     */
    @set:JvmName("assignFeed") var feed = FeedTab.SQUARE; val posts = mutableListOf<DynamicPost>(); var loadError = ""
    /**
     * page is the last page loaded and pageCount the last page available, so scrolling fetches
     * more only while page < pageCount.
     */
    var loading = false; var page = 1; var pageCount = 1
    /**
     * Start time of the last network load, or the fetch time of restored cached data; loadFeed
     * measures its five-minute gate from here.
     */
    var lastLoadTime = 0L
    /**
     * reducedCount stays null until the first summary succeeds; dismissing is true while a summary
     * request is in flight and blocks a second one.
     */
    var reducedCount: Int? = null; var dismissing = false; var dismissError = ""
    /**
     * Hands out request tokens, so a response can tell whether it still belongs to the newest
     * load.
     */
    var lastDismissTime = 0L; internal val requestSlot = ApiRequestSlot()
    /**
     * While true, summary loads are skipped and the notice is disabled.
     */
    var locked = false
    /**
     * Snapshot of FeedRevision.value; onResume forces a reload when the shared value has moved
     * past it.
     */
    var pendingRefresh = false; var feedVersion = FeedRevision.value

    init {
        // Inflated without a parent; the layout's root is the pull-to-refresh scroll view.
        val root = activity.layoutInflater.inflate(R.layout.screen_dynamic, null, false)
        // Every required child is looked up by ID, and a missing one throws with the resource
        // name, so a layout mismatch fails when the controller is built.
        val dismissedNotice = ViewBindings.findChildViewById<TextView>(root, R.id.dismissedNotice)
            ?: throw NullPointerException(
                "Missing required view with ID: " + root.resources.getResourceName(R.id.dismissedNotice)
            )
        val scrollView = root as PullToRefreshScrollView
        val emptyState = ViewBindings.findChildViewById<TextView>(root, R.id.emptyState)
            ?: throw NullPointerException(
                "Missing required view with ID: " + root.resources.getResourceName(R.id.emptyState)
            )
        val followTab = ViewBindings.findChildViewById<TextView>(root, R.id.followTab)
            ?: throw NullPointerException(
                "Missing required view with ID: " + root.resources.getResourceName(R.id.followTab)
            )
        val postsContainer = ViewBindings.findChildViewById<LinearLayout>(root, R.id.postsContainer)
            ?: throw NullPointerException(
                "Missing required view with ID: " + root.resources.getResourceName(R.id.postsContainer)
            )
        val publishButton = ViewBindings.findChildViewById<LinearLayout>(root, R.id.publishButton)
            ?: throw NullPointerException(
                "Missing required view with ID: " + root.resources.getResourceName(R.id.publishButton)
            )
        val squareTab = ViewBindings.findChildViewById<TextView>(root, R.id.squareTab)
            ?: throw NullPointerException(
                "Missing required view with ID: " + root.resources.getResourceName(R.id.squareTab)
            )
        binding = ActivityBinding(
            scrollView,
            dismissedNotice,
            scrollView,
            emptyState,
            followTab,
            postsContainer,
            publishButton,
            squareTab
        )
        followTab.setOnClickListener { setFeed(FeedTab.FOLLOWING) }
        squareTab.setOnClickListener { setFeed(FeedTab.SQUARE) }
        scrollView.setOnRefresh(::refreshFromUser)
        publishButton.setOnClickListener(HomeClickListener(this, 3))
        // Infinite scroll: near the bottom the next page is appended. The call is forced so the
        // five-minute gate does not block paging, and the loading check keeps to one page request
        // at a time.
        scrollView.setOnScrollChangeListener { _, _, _, _, _ ->
            if (!loading && page < pageCount && scrollView.nearBottom()) loadFeed(false, true)
        }
        dismissedNotice.isClickable = true
        dismissedNotice.isFocusable = true
        dismissedNotice.setOnClickListener { if (!locked) loadDismissedSummary() }
        // The first commit's fuller handler: resends a pending setting, offers to restore, else reloads the summary.
        dismissedNotice.setOnClickListener(HomeClickListener(this, 4))
        // Cached posts are shown first. Restoring also sets lastLoadTime to the cache's fetch
        // time, so only when nothing was restored does the network load below start; with
        // lastLoadTime still 0 the elapsed time is huge and the gate passes.
        val restored = restoreFromCache()
        loadDismissedSummary(); if (!restored) loadFeed(true, false)
        updateTabs()
    }

    /**
     * Pull-to-refresh replaces the list from page 1 and bypasses the throttle.
     */
    private fun refreshFromUser() {
        loadFeed(true, true)
    }

    /**
     * Converts dp to pixels and truncates, e.g. 3 dp at density 2.75 gives 8.25, so 8 px.
     */
    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Fetches how many posts the user has asked to see less of. Render runs before the request so
     * the notice shows its syncing text at once.
     */
    fun loadDismissedSummary() {
        if (!dismissing && !locked) {
            lastDismissTime = System.currentTimeMillis()
            dismissing = true
            dismissError = ""
            render()
            // One callback serves both the missing-user path and the network path, so dismissing
            // is always cleared and the notice redrawn.
            val callback: (ApiResult<Int>) -> Unit = { result ->
                dismissing = false
                when (result) {
                    is ApiResult.Success -> {
                        reducedCount = result.value
                        dismissError = ""
                    }
                    is ApiResult.Failure -> dismissError = result.apiFailureMessage()
                }
                render()
            }
            // Without a signed-in user, an unauthorized failure is reported at once through the
            // same callback instead of sending a request.
            val userId = store.session.currentUserId()
            if (userId == null) {
                callback(ApiResult.Failure(ApiFailure.Unauthorized()))
                return
            }
            // Only dismissedCount is kept from a successful summary; a failure is passed on
            // unchanged.
            store.apiClient.dismissedDynamicSummary { result ->
                callback(if (result is ApiResult.Success) ApiResult.Success(result.value.dismissedCount) else result as ApiResult.Failure)
            }
        }
    }

    fun onResume() {
        // A changed FeedRevision means feed content changed elsewhere, so the reload is forced
        // past both the throttle and any load in flight.
        val changed = feedVersion != FeedRevision.value
        if (changed) feedVersion = FeedRevision.value
        // Without a revision change the call is not forced, so loadFeed's own gate still applies:
        // with an empty list and a load started one minute ago (60000 ms < 300000 ms), no request
        // is sent.
        if (changed || posts.isEmpty() || System.currentTimeMillis() - lastLoadTime >= 300000L) {
            loadFeed(true, forceRefresh = changed)
        }
        // The summary is refreshed from resume at most once every five minutes.
        if (!dismissing && !locked && System.currentTimeMillis() - lastDismissTime >= 300000L) {
            loadDismissedSummary()
        }
        updateTabs()
    }

    fun loadFeed(replace: Boolean, forceRefresh: Boolean) {
        // A non-forced call does nothing while a load is running; a forced call starts a new
        // request, and the older response is later dropped by the token check.
        if (loading && !forceRefresh) return
        val now = System.currentTimeMillis()
        val elapsed = now - lastLoadTime
        // A clock that went backwards also allows a reload.
        if (!forceRefresh && elapsed >= 0L && elapsed < 300000L) return
        // The time is recorded when the request starts, so a failed load also holds off non-forced
        // reloads for five minutes.
        lastLoadTime = now
        loading = true
        // Replacing restarts at page 1; appending asks for the page after the last one loaded.
        val nextPage = if (replace) 1 else page + 1
        // The tab and token are captured now and compared when the response arrives.
        val scope = feed; val token = requestSlot.begin()
        requestSlot.attach(
            token,
            apiClient.dynamicFeed(
                if (scope == FeedTab.FOLLOWING) "following" else "square",
                nextPage
            ) { response -> when (response) {
                is ApiResult.Success -> {
                    // A response for an older token or for a tab the user has left is ignored.
                    if (!requestSlot.isCurrent(token) || feed != scope) return@dynamicFeed
                    // Old posts stay on screen until the replacement page arrives; the page is
                    // turned into posts, listed, cached and rendered by FeedLoadCallback.
                    FeedLoadCallback(this, token, scope, false, replace).invoke(response)
                }
                is ApiResult.Failure -> {
                    if (!requestSlot.isCurrent(token) || feed != scope) return@dynamicFeed
                    // On failure an append shows a toast and keeps the current list; a replace
                    // falls back to cached posts and renders only when the list is still empty, so
                    // the error empty-state appears.
                    loading = false
                    loadError = response.apiFailureMessage()
                    if (!replace) {
                        activity.showToast("动态加载失败：$loadError")
                        return@dynamicFeed
                    }
                    restoreFromCache()
                    if (posts.isEmpty()) render()
                }
            } }
        )
    }

    /**
     * Marks the selected tab with the active background and pink text and the other as transparent
     * and muted, then redraws the feed.
     */
    fun updateTabs() {
        val followTab = binding.followTab as TextView
        val squareTab = binding.squareTab as TextView
        val selected = if (feed == FeedTab.FOLLOWING) followTab else squareTab
        listOf(followTab, squareTab).forEach { tab ->
            val active = tab === selected
            tab.setBackgroundResource(
                if (active) R.drawable.home_tab_active_background else android.R.color.transparent
            )
            tab.setTextColor(activity.getColor(if (active) R.color.qinghuan_pink else R.color.qinghuan_muted))
        }
        render()
    }

    fun render() {
        // Cards are built from a copy, so changes to posts during the loop do not affect this
        // pass.
        val values = posts.toList()
        val userId = store.session.currentUserId()
        // A dismissal setting stored for this user that has not yet been confirmed.
        val pending = userId?.let { store.pending.store.read(it) }
        val notice = binding.dismissedNotice as TextView
        val container = binding.postsContainer as LinearLayout
        val emptyState = binding.emptyState as TextView
        // The notice is shown while any of these holds: a pending setting, a sync in flight, a
        // sync error, or a positive reduced count.
        notice.visibility = if (
            pending != null || dismissing || dismissError.isNotBlank() ||
            (reducedCount ?: 0) > 0
        ) View.VISIBLE else View.GONE

        // Order sets priority: a pending setting outranks syncing, which outranks a sync error,
        // which outranks the reduced count.
        val noticeText = when {
            pending != null -> "上次动态推荐设置待确认 · 点击重试"
            dismissing -> "正在同步减少推荐设置…"
            dismissError.isNotBlank() -> "减少推荐设置同步失败 · 点击重试"
            (reducedCount ?: 0) > 0 -> "已减少推荐 ${reducedCount ?: 0} 条动态 · 点击恢复"
            else -> ""
        }
        notice.text = noticeText
        notice.contentDescription = notice.text
        // The notice cannot be tapped while locked or while a summary is syncing.
        notice.isEnabled = !locked && !dismissing
        // All old cards are removed; each render inflates the whole list again.
        container.removeAllViews()
        emptyState.visibility = if (values.isEmpty()) View.VISIBLE else View.GONE
        // Empty-state text priority: loading, then the load error, then a hint about reduced
        // recommendations, then the default prompt.
        val emptyText = when {
            loading -> "正在加载动态…"
            loadError.isNotBlank() -> "动态加载失败\n$loadError\n点击这里重试"
            (reducedCount ?: 0) > 0 ->
                "暂时没有更多动态\n可点击上方入口恢复减少推荐的内容。"
            else -> "还没有动态\n关注新朋友，或发布你的第一个真实此刻。"
        }
        emptyState.text = emptyText
        // Setting a click listener also makes an Android view clickable, so the next line must run
        // after it to leave the empty state tappable only after a failed load.
        emptyState.setOnClickListener { if (!loading) loadFeed(true, true) }
        emptyState.isClickable = !loading && loadError.isNotBlank()

        // Each card is inflated against the container for its layout params but attached only at
        // the end of this loop body.
        values.forEach { item ->
            val card = LayoutInflater.from(activity).inflate(
                R.layout.item_dynamic_post, container, false
            )
            val avatarView = ViewBindings.findChildViewById<ImageView>(card, R.id.authorAvatar)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.authorAvatar)
                )
            val authorButton = ViewBindings.findChildViewById<LinearLayout>(card, R.id.authorButton)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.authorButton)
                )
            val authorMeta = ViewBindings.findChildViewById<TextView>(card, R.id.authorMeta)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.authorMeta)
                )
            val authorName = ViewBindings.findChildViewById<TextView>(card, R.id.authorName)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.authorName)
                )
            val authorStatus = ViewBindings.findChildViewById<TextView>(card, R.id.authorStatus)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.authorStatus)
                )
            val likeButton = ViewBindings.findChildViewById<LinearLayout>(card, R.id.likeButton)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.likeButton)
                )
            val likeButtonIcon = ViewBindings.findChildViewById<ImageView>(card, R.id.likeButtonIcon)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.likeButtonIcon)
                )
            val likeButtonLabel = ViewBindings.findChildViewById<TextView>(card, R.id.likeButtonLabel)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.likeButtonLabel)
                )
            val moreButton = ViewBindings.findChildViewById<ImageView>(card, R.id.moreButton)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.moreButton)
                )
            val postCopy = ViewBindings.findChildViewById<TextView>(card, R.id.postCopy)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.postCopy)
                )
            val postMediaContainer = ViewBindings.findChildViewById<LinearLayout>(card, R.id.postMediaContainer)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.postMediaContainer)
                )
            val cardRoot = card as LinearLayout
            val shareButton = ViewBindings.findChildViewById<LinearLayout>(card, R.id.shareButton)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.shareButton)
                )
            val shareButtonIcon = ViewBindings.findChildViewById<ImageView>(card, R.id.shareButtonIcon)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.shareButtonIcon)
                )
            // The share label is unused here, but its lookup still makes a missing view fail
            // early.
            ViewBindings.findChildViewById<TextView>(card, R.id.shareButtonLabel)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + card.resources.getResourceName(R.id.shareButtonLabel)
                )
            // The card binding is filled by hand with the views looked up above.
            val itemBinding = DynamicPostBinding()
            itemBinding.root = cardRoot
            itemBinding.authorAvatar = avatarView
            itemBinding.likeButton = likeButton
            itemBinding.likeButtonIcon = likeButtonIcon
            itemBinding.likeButtonLabel = likeButtonLabel
            itemBinding.moreButton = moreButton
            itemBinding.postMediaContainer = postMediaContainer
            itemBinding.shareButton = shareButton
            itemBinding.shareButtonIcon = shareButtonIcon
            val ownPost = item.ownedByCurrentUser
            val localMedia = item.localImagePaths
            val authorLabel = item.authorName
            val author = item.author
            val profileName = profileProvider.loadProfile().name
            // Own posts show the trimmed profile name, with a fixed default name when it is blank;
            // other posts use the post's author name.
            val displayName = if (item.ownedByCurrentUser) {
                profileName.trim().ifBlank { "清欢用户" }
            } else {
                authorLabel
            }
            // When author details exist, their display name follows the chosen name after two
            // spaces.
            authorName.text = if (author != null) "$displayName  ${author.displayName}" else displayName
            // Only a known author who is not online is shown offline; a post without author
            // details is shown online.
            val offline = author != null && !author.online
            authorStatus.text = if (offline) "离线" else "在线"
            authorStatus.setTextColor(Color.parseColor(if (offline) "#8A818C" else "#16865E"))
            authorStatus.setBackgroundResource(
                if (offline) R.drawable.conversation_status_offline
                else R.drawable.conversation_status_online
            )
            // Time and location are joined by a dot, and blank parts are dropped, so a post with
            // no location shows only its time.
            authorMeta.text = listOf(
                item.timeLabel, item.location
            ).filter { it.isNotBlank() }.joinToString(" · ")
            postCopy.text = item.content
            // Own posts use the user's own avatar, known authors load a remote image with a
            // resource fallback, and others get no image.
            if (ownPost) {
                AvatarBinder.bindOwnAvatar(activity, avatarView)
            } else if (author != null) {
                ImageLoader.loadRemoteImage(
                    activity, itemBinding.authorAvatar as ImageView, author.imageUrl, author.imageRes
                )
            } else {
                avatarView.setImageDrawable(null)
            }
            avatarView.contentDescription = "${displayName}的头像"
            authorButton.contentDescription =
                if (ownPost) "查看我的公开主页" else "查看${displayName}的资料"
            authorButton.setOnClickListener { openAuthor(item) }
            avatarView.setOnClickListener { openAuthor(item) }
            // The post text itself is not tappable.
            postCopy.setOnClickListener(null)
            (itemBinding.moreButton as ImageView).setOnClickListener {
                // Own posts use PostActionListener; for others a popup offers report, blacklist
                // and reduce-recommendation actions.
                if (item.ownedByCurrentUser) {
                    PostActionListener(this, item, 2).onClick(it)
                    return@setOnClickListener
                }
                val options = listOf(
                    "举报" to { activity.showIssueReporting(
                            variant = IssueVariant.REPORT,
                            subjectName = displayName,
                            targetUserId = author?.personId.orEmpty()
                        )
                    },
                    "加入黑名单" to {
                        activity.showDialog(
                            variant = DialogVariant.DANGER,
                            title = "加入黑名单?",
                            detail = "之后可前往“设置屏蔽隐藏”里取消\n取消后，对方会于30天后才获得添加.",
                            primary = "确定拉黑" to {
                                // Blacklisting needs author details; without them the confirm
                                // button does nothing.
                                item.author?.let {
                                    activity.addToBlacklist(it, "动态操作")
                                }
                            }
                        )
                    },
                    "减少推荐" to {
                        store.dismiss(userId, item.id)
                    }
                )
                activity.showPopupMenu(moreButton, options)
            }
            val mediaContainer = itemBinding.postMediaContainer as LinearLayout
            mediaContainer.removeAllViews()
            val mediaUrls = item.remoteImageUrls
            // Local image paths win over remote URLs, then a single bundled image: e.g. 2 local
            // paths and 5 URLs give 2 images.
            val imageCount = when {
                localMedia.isNotEmpty() -> localMedia.size
                mediaUrls.isNotEmpty() -> mediaUrls.size
                item.imageRes != null -> 1
                else -> 0
            }
            mediaContainer.visibility =
                if (imageCount > 0) View.VISIBLE else View.GONE
            if (imageCount != 0) {
                // Frame height in dp shrinks as images share one row: 316 for one, 188 for two,
                // 132 for three or more.
                val frameHeight = when (imageCount) {
                    1 -> 316
                    2 -> 188
                    else -> 132
                }
                // Each image gets zero width and weight 1, so the images split the row evenly.
                repeat(imageCount) { index ->
                    ImageView(activity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundResource(R.drawable.home_person_card_shape)
                        clipToOutline = true
                        PostImageBinder.bindPostImage(this, item, index)
                        val imageOwnerName = if (item.ownedByCurrentUser) {
                            profileProvider.loadProfile().name.trim().ifBlank { "清欢用户" }
                        } else {
                            authorLabel
                        }
                        contentDescription =
                            "查看${imageOwnerName}的动态图片 ${index + 1}/$imageCount"
                        setOnClickListener { activity.openPostImage(item, index) }
                    }.also { image ->
                        mediaContainer.addView(
                            image,
                            LinearLayout.LayoutParams(
                                0, dp(frameHeight), 1f
                            ).apply {
                                // 3 dp on each inner side gives a 6 dp gap between neighbours,
                                // while the outer edges stay flush.
                                marginStart = if (index == 0) 0 else dp(3)
                                marginEnd =
                                    if (index == imageCount - 1) 0
                                    else dp(3)
                            }
                        )
                    }
                }
            }
            // The like button's look is set from the post before its click handler is attached.
            bindLike(itemBinding, item)
            (itemBinding.shareButtonIcon as ImageView).setImageResource(R.drawable.ic_ph_share_gray)
            (itemBinding.likeButton as LinearLayout).setOnClickListener {
                // Toggles relative to the item's current liked flag, then redraws the button from
                // the item.
                val liked = !item.liked
                activity.setDynamicLiked(item.id, liked)
                bindLike(itemBinding, item)
                activity.showToast(if (liked) "已点赞" else "已取消点赞")
            }
            (itemBinding.shareButton as LinearLayout).setOnClickListener {
                // Sharing an own post shares the user's profile; for another author it opens that
                // author's profile.
                if (ownPost) activity.shareProfile(displayName)
                else item.author?.let {
                    activity.showUser(
                        it.personId,
                        UserProfileActivity.DEFAULT_MODE
                    )
                }
            }
            container.addView(itemBinding.root as LinearLayout)
        }
    }

    /**
     * Looks up the memory cache and then the disk cache for this account and tab, under the cache
     * lock. It returns false without an account or a usable entry, leaving posts untouched.
     */
    fun restoreFromCache(): Boolean {
        val selected = feed
        val now = System.currentTimeMillis()
        val cached = synchronized(DynamicFeedCache.lock) {
            val owner = DynamicFeedCache.currentAccountKey(activity) ?: return@synchronized null
            val key = DynamicFeedCache.typedKey(owner, selected)
            // Entries older than a day, or dated in the future, are ignored.
            val memory = (DynamicFeedCache.activeKeys[key] as DynamicFeed?)?.takeIf {
                now >= it.fetchedAt && now - it.fetchedAt <= 86400000L
            }
            // A disk entry that passes the same age check is stored in the memory map for later
            // lookups.
            memory ?: DynamicFeedCache.load(
                activity, owner, selected
            )?.takeIf {
                now >= it.fetchedAt && now - it.fetchedAt <= 86400000L
            }?.also { DynamicFeedCache.activeKeys[key] = it }
        } ?: return false
        // Each post is copied, so later edits to the list do not change the cached entry.
        posts.clear(); posts += cached.posts.map { it.copy() }
        page = cached.page; pageCount = cached.lastPage
        // The throttle counts from the fetch time: data cached two minutes ago blocks non-forced
        // reloads for three more minutes.
        lastLoadTime = cached.fetchedAt; loadError = ""
        return true
    }

    /**
     * Switching tabs clears paging, shows that tab's cached posts, forces a fresh page 1, and then
     * restyles the tabs and renders.
     */
    fun setFeed(next: FeedTab) {
        if (feed == next) return
        feed = next; posts.clear(); page = 1; pageCount = 1
        restoreFromCache(); loadError = ""
        loadFeed(true, true); updateTabs()
    }

    /**
     * Own posts open the user's profile screen; other posts open the author's profile only when
     * author details exist.
     */
    fun openAuthor(post: DynamicPost) {
        if (post.ownedByCurrentUser) activity.startActivity(Intent(activity, MyProfileActivity::class.java))
        else post.author?.let { activity.showUser(it.personId, UserProfileActivity.DEFAULT_MODE) }
    }

    companion object {
        @JvmStatic
        @SuppressLint("SetTextI18n")
        fun bindLike(binding: DynamicPostBinding, item: DynamicPost) {
            val label = binding.likeButtonLabel as TextView
            val button = binding.likeButton as LinearLayout
            val icon = binding.likeButtonIcon as ImageView
            val color = Color.parseColor(
                if (item.liked) "#CE2D72" else "#786F7B"
            )
            label.text = "点赞 ${item.baseLikes}"
            icon.setImageResource(
                if (item.liked) R.drawable.ic_ph_heart_pink
                else R.drawable.ic_ph_heart_gray
            )
            // The tint goes on after the new icon resource is set, since setting the resource
            // replaces the drawable.
            icon.drawable?.setTint(color)
            label.setTextColor(color)
            button.setBackgroundResource(
                if (item.liked) R.drawable.dynamic_liked_background
                else android.R.color.transparent
            )
            button.contentDescription = "${if (item.liked) "取消点赞，当前" else "点赞，当前"}${item.baseLikes}个赞"
        }
    }
}

/*
 * Drives a swipeable deck of recommended people: it loads a recommendation feed, keeps only people
 * with photos, and shows one person at a time with a peek card for a neighbour. Drags and the
 * previous/next buttons move through the deck, but each move first spends a daily view quota on
 * the server. A drag swipe is therefore an exit animation plus a consume request, and the two meet
 * in completePendingSwipe. The flags loading, animating, confirmingView and swipeActive are shared
 * by the touch handler, the network callbacks and render. Feed results that arrive mid-swipe wait
 * in pendingResult until the cards settle, and refreshQuota queues at most one extra quota fetch
 * behind a running one.
 */
package app.feed

import android.graphics.Color
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Toast
import sollatix.SollatixController
import sollatix.SollatixRepository
import sollatix.FeedResult
import sollatix.FetchFailed
import sollatix.FetchUpdated
import sollatix.PersonCache
import sollatix.RecommendationRepository
import sollatix.RecommendationScope
import sollatix.SyncMarkers
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.auth.AuthSessionStore
import app.call2.CallMode
import app.callback3.IdGenerator
import app.ui.binding.ChatDialogBinding
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.EncounterQuotaStatus
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.onFailure
import com.obdavio.qinghuan.network.onSuccess
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.sign

class EncounterController(
    @JvmField internal val activity: MainActivity
) {
    /**
     * Every view this controller reads or writes belongs to this one inflated binding.
     */
    @JvmField val binding = ChatDialogBinding.inflate(activity.layoutInflater)
    /**
     * Direction of the neighbour last preloaded on the peek card: 1 for forward, -1 for back.
     * render resets it to 1 because the peek then shows the forward neighbour.
     */
    internal var lastDirection = 1
    /**
     * Fling threshold in px/s, never below 720 dp: at density 3 that is 2160 px/s even if the
     * system minimum is lower. ACTION_UP compares the release speed against it.
     */
    internal val minFlingVelocity = ViewConfiguration.get(activity).scaledMinimumFlingVelocity
        .coerceAtLeast(dpToPx(720))
        .toFloat()
    /**
     * Passed to computeCurrentVelocity as the upper bound, so the release speed used for the exit
     * duration never exceeds the system maximum.
     */
    internal val maxFlingVelocity = ViewConfiguration.get(activity).scaledMaximumFlingVelocity.toFloat()
    internal val encounterRepository = EncounterQuotaLoader(activity)
    private val apiClient = QinghuanApiClient(activity)
    private val personFeed = RecommendationRepository(activity)
    @JvmField internal val localStore = SollatixController(activity)
    internal val greetRecordStore = SollatixRepository(activity)
    internal val sessionProvider = AuthSessionStore(activity)
    /**
     * Starts from the cached recommendations so a deck can be drawn before the network answers.
     * Null means nothing is cached yet, and render and loadFeed treat that as the loading state.
     */
    private var people: List<HomePerson>? = personFeed.getCachedRecommendations()?.people?.let(
        PersonCache::cachePeople
    )
    /**
     * Index into visiblePeople(), not into people. Every change either clamps it to the visible
     * size or takes it floorMod that size.
     */
    internal var currentIndex = 0
    internal var quotaStatus: EncounterQuotaStatus? = null
    /**
     * Blank when the last quota fetch succeeded. Any text blocks swiping and is shown as the
     * refusal toast.
     */
    internal var quotaError = ""
    internal var quotaSyncing = false
    @JvmField var quotaDialog: StyledDialog? = null
    /**
     * Set when a forced quota fetch is asked for while one is running. The running fetch's
     * callback then starts exactly one more.
     */
    internal var encounterQueued = false
    /**
     * True from the moment trySwipe commits to a move until the consume result settles it. While
     * it is set, touches are swallowed, swipes are refused and the nav buttons are disabled.
     */
    internal var confirmingView = false
    internal var touchDownX = 0f
    internal var touchDownY = 0f
    internal var dragging = false
    /**
     * True while the exit animation of a drag swipe runs. Feed results are held back while this or
     * confirmingView is set.
     */
    internal var animating = false
    /**
     * Set when the exit animation ends, while pendingIndex is set by a successful consume.
     * completePendingSwipe needs both, so it finishes only after the animation and the
     * confirmation have each happened.
     */
    @JvmField var swipeActive = false
    internal var pendingIndex: Int? = null
    /**
     * Feed result held back during a swipe. A newer result overwrites it, so only the latest is
     * applied.
     */
    internal var pendingResult: FeedResult? = null
    internal var velocityTracker: VelocityTracker? = null
    internal var loading = false
    /**
     * Bumped by each load. A callback carrying an older generation is ignored.
     */
    internal var loadGeneration = 0
    /**
     * Set once MainActivity tears the controller down.
     */
    internal var released = false
    private var loadError = ""
    private var lastSyncMarker = SyncMarkers.UNSET
    /**
     * Last seen value of the shared IdGenerator counter. onResume forces a quota fetch when the
     * counter has moved since then.
     */
    private var refreshCounter = IdGenerator.nextId.get()
    /**
     * Person ids known to have a private chat. render fills this lazily from greetRecordStore, and
     * onGreetFailed removes entries.
     */
    @JvmField internal val pendingGreetIds = linkedSetOf<String>()
    /**
     * Person ids whose greeting is in flight. render shows them as sending, and startPrivateChat
     * ignores taps on them.
     */
    @JvmField internal val sentGreetIds = linkedSetOf<String>()

    init {
        binding.previousButton.setOnClickListener { skipCurrent(-1) }
        binding.nextButton.setOnClickListener { skipCurrent(1) }
        binding.profileButton.setOnClickListener { openProfile(CallMode.VIDEO, "照片查看中心") }
        binding.encounterPhotoFrame.setOnClickListener { openProfile(CallMode.VIDEO, "照片查看中心") }
        binding.greetButton.setOnClickListener { currentPerson()?.let(::startPrivateChat) }
        binding.voiceAction.setOnClickListener { openProfile(CallMode.VOICE, "语音携程") }
        binding.videoAction.setOnClickListener { openProfile(CallMode.VIDEO, "视频联络") }
        // The buttons' actions are ChatActionClickListener's, by kind in this order.
        listOf(
            binding.previousButton, binding.nextButton, binding.profileButton, binding.encounterPhotoFrame,
            binding.greetButton, binding.voiceAction, binding.videoAction
        ).forEachIndexed { kind, button -> button.setOnClickListener(ChatActionClickListener(this, kind)) }
        // One touch listener is shared by the photo, the action card and the card's buttons, so a
        // drag that starts on any of them moves the whole card.
        val swipeListener = View.OnTouchListener { card, event ->
            handleSwipeTouch(card, event)
        }
        listOf(
            binding.encounterPhotoFrame,
            binding.actionCard,
            binding.profileButton,
            binding.greetButton,
            binding.voiceAction,
            binding.videoAction
        ).forEach { it.setOnTouchListener(swipeListener) }
        // With no cached feed the card shows a non-interactive loading placeholder. Otherwise the
        // cached deck is drawn at once, with no slide-in. A non-forced load follows in both cases.
        if (people == null) {
            showEmptyState("正在加载推荐…", "正在从清欢平台获取真实资料", false)
        } else {
            render(0)
        }
        loadFeed(forceRefresh = false)
    }

    /**
     * A feed refresh is forced only when the sync marker has left UNSET. A quota fetch is forced
     * only when the shared counter changed while paused. Otherwise both calls take their cheap
     * paths: the cached feed, or a skip when the quota is already known.
     */
    fun onResume() {
        val feedChanged = lastSyncMarker != SyncMarkers.UNSET
        if (feedChanged) {
            lastSyncMarker = SyncMarkers.UNSET
        }
        val quotaChanged = refreshCounter != IdGenerator.nextId.get()
        if (quotaChanged) {
            refreshCounter = IdGenerator.nextId.get()
        }
        // The visible list may have shrunk while paused. With 3 visible people and currentIndex 5,
        // the index becomes 2; with none visible, it becomes 0.
        currentIndex = currentIndex.coerceAtMost((visiblePeople().size - 1).coerceAtLeast(0))
        render(0)
        refreshQuota(force = quotaChanged)
        loadFeed(forceRefresh = feedChanged)
    }

    /**
     * Drops the quota request queued behind a running sync, so none starts after teardown.
     */
    internal fun cancelRequests() {
        encounterQueued = false
    }

    /**
     * Truncates toward zero: 24 dp at density 2.75 gives 66 px.
     */
    internal fun dpToPx(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Puts the neighbour in the given direction on the peek card, preferring its album image over
     * its main image. floorMod wraps, so going back from index 0 in a deck of 5 shows index 4.
     * Does nothing with fewer than two visible people.
     */
    internal fun preloadNext(direction: Int) {
        val snapshot = visiblePeople()
        if (snapshot.size <= 1) return
        lastDirection = direction
        val nextPerson = snapshot[Math.floorMod(currentIndex + direction, snapshot.size)]
        ImageLoader.loadRemoteImage(
            activity,
            binding.nextPersonImage,
            nextPerson.albumImageUrl.ifBlank { nextPerson.imageUrl },
            nextPerson.imageRes,
        )
        binding.nextEncounterPhotoFrame.isVisible = true
    }

    fun loadFeed(forceRefresh: Boolean) {
        // Only one load runs at a time. A call made while loading returns at once, even one that
        // asks for a forced refresh.
        if (loading) return
        loading = true
        val generation = ++loadGeneration
        if (people == null) {
            showEmptyState("正在加载推荐…", "正在从清欢平台获取真实资料", false)
        }
        personFeed.loadRecommendedPeople(forceRefresh, RecommendationScope.ALL) { result ->
            activity.runOnUiThread {
                // The result is handled on the UI thread. It is dropped when the activity's API
                // context is no longer valid or when a newer generation has started.
                if (!activity.isApiContextValid || generation != loadGeneration) return@runOnUiThread
                loading = false
                // The deck must not change under a card that is leaving or awaiting confirmation,
                // so the result waits for applyPendingResult once the cards reset.
                if (animating || confirmingView) {
                    pendingResult = result
                } else {
                    applyLoadResult(result)
                }
            }
        }
    }

    /**
     * Returns whether it rendered, so callers render themselves only when it did not.
     * pendingResult is cleared before applying, so no result is ever applied twice.
     */
    internal fun applyPendingResult(): Boolean {
        val result = pendingResult ?: return false
        pendingResult = null
        applyLoadResult(result)
        return true
    }

    internal fun applyLoadResult(result: FeedResult) {
        when (result) {
            is FetchUpdated -> {
                // Remembered so the view stays on the same person if the new list reorders. If
                // that id moved from index 3 to 1, currentIndex becomes 1; if the id is gone, the
                // clamped index stays.
                val previousPersonId = currentPerson()?.personId
                people = result.snapshot.people.let(PersonCache::cachePeople)
                    .filter { it.personId.isNotBlank() }
                currentIndex = currentIndex.coerceAtMost((visiblePeople().size - 1).coerceAtLeast(0))
                if (previousPersonId != null) {
                    val restoredIndex = visiblePeople().indexOfFirst { it.personId == previousPersonId }
                    if (restoredIndex >= 0) currentIndex = restoredIndex
                }
                loadError = ""
            }
            is FetchFailed -> {
                // On failure, the cached list is used only when nothing is shown yet, so a working
                // deck is never replaced by it. The error text is kept either way and drives the
                // empty state and the status line.
                if (!result.cached?.people.isNullOrEmpty() && people.isNullOrEmpty()) {
                    people = result.cached?.people?.let(PersonCache::cachePeople)
                }
                loadError = result.error.userMessage
            }
        }
        render(0)
    }

    // Finishes a swipe once both the exit animation and the server confirmation are done.
    fun completePendingSwipe() {
        // Called from two places: the exit animation's end and a successful consume. It proceeds
        // only when pendingIndex and swipeActive are both set, so whichever event arrives second
        // completes the swipe.
        val index = pendingIndex ?: return
        if (!swipeActive) return
        currentIndex = index
        pendingIndex = null
        confirmingView = false
        animating = false
        resetCards(animate = false)
        // A parked feed result is applied in place of a plain render; either way the card is
        // redrawn.
        if (!applyPendingResult()) {
            render(0)
        }
    }

    internal fun refreshQuota(force: Boolean) {
        val syncing = quotaSyncing
        val hasQuota = quotaStatus != null && quotaError.isBlank()
        // Fixed order: a fetch in flight plus force queues one more fetch, and in flight without
        // force does nothing. Otherwise force starts a fetch, and without force a fetch starts
        // only if there is no quota yet or the last fetch failed.
        val action = when {
            syncing && force -> AccountSafetyPanel.QUEUE
            syncing -> AccountSafetyPanel.SKIP
            force -> AccountSafetyPanel.START
            hasQuota -> AccountSafetyPanel.SKIP
            else -> AccountSafetyPanel.START
        }
        when (action) {
            AccountSafetyPanel.START -> {
                quotaSyncing = true
                quotaError = ""
                // Renders only when a deck exists. While people is null, the loading placeholder
                // stays.
                if (people != null) render(0)
                apiClient.encounterQuota { result ->
                    activity.runOnUiThread {
                        quotaSyncing = false
                        result.onSuccess {
                            quotaStatus = it
                            quotaError = ""
                        }.onFailure { failure ->
                            quotaStatus = null
                            quotaError = failure.failure.userMessage
                        }
                        if (people != null) render(0)
                        // The queued fetch starts only after this one has finished, so a force
                        // request that arrived mid-fetch still gets fresh data. Only one fetch is
                        // ever queued.
                        if (encounterQueued) {
                            encounterQueued = false
                            refreshQuota(force = true)
                        }
                    }
                }
            }
            AccountSafetyPanel.QUEUE -> encounterQueued = true
            AccountSafetyPanel.SKIP -> Unit
        }
    }

    fun render(direction: Int) {
        val snapshot = visiblePeople()
        val person = snapshot.getOrNull(currentIndex)
        // With no person to show there are three empty states, checked in order: a running load
        // first, then a load error, then no results.
        if (person == null) {
            when {
                loading -> showEmptyState("正在加载推荐…", "正在从清欢平台获取真实资料", false)
                loadError.isNotBlank() -> showEmptyState("推荐加载失败", "$loadError\n轻触卡片重试。", true)
                else -> showEmptyState("暂无更多推荐", "平台当前没有符合条件的用户，可以稍后再来或使用搜索。", true)
            }
            return
        }
        val online = person.online
        val personId = person.personId
        val displayName = person.displayName
        // The peek card shows the next person in forward order, wrapping from the last person to
        // index 0. With a single person this is that same person, but the peek frame is hidden
        // below.
        val next = snapshot.getOrNull(Math.floorMod(currentIndex + 1, snapshot.size))
        // Card actions are enabled whenever a person is shown. Previous/next are enabled only when
        // a move could be accepted: more than one person, a known quota, no sync or quota error,
        // and no move awaiting confirmation.
        setActionsEnabled(
            true,
            snapshot.size > 1 && quotaStatus != null && !quotaSyncing && quotaError.isBlank() && !confirmingView,
        )
        ImageLoader.loadRemoteImage(
            activity,
            binding.personImage,
            person.albumImageUrl.ifBlank { person.imageUrl },
            person.imageRes,
        )
        if (next != null) {
            ImageLoader.loadRemoteImage(activity, binding.nextPersonImage, next.imageUrl, next.imageRes)
        } else {
            binding.nextPersonImage.setImageDrawable(null)
        }
        lastDirection = 1
        binding.nextEncounterPhotoFrame.isVisible = snapshot.size > 1
        // Status priority: a feed error first, then a move awaiting confirmation, then a stored
        // unconfirmed consume for the signed-in user, then quota sync, quota error, unlimited
        // status, and finally the remaining count.
        val quotaText = when {
            loadError.isNotBlank() -> "本地推荐 · 后台刷新稍后重试"
            confirmingView -> "正在确认翻看"
            else -> {
                val userId = encounterRepository.accountStore.getCurrentUserId()
                val pending = if (userId != null) encounterRepository.quotaStore.storage.read(userId) else null
                when {
                    pending != null -> "上次翻看待确认"
                    quotaSyncing -> "配额同步中"
                    quotaError.isNotBlank() -> "配额不可用"
                    quotaStatus?.unlimited == true -> "VIP 不限次数"
                    // With remaining 7 and dailyLimit 10, the text reads 今日剩余 7/10.
                    quotaStatus != null -> "今日剩余 ${quotaStatus?.remaining}/${quotaStatus?.dailyLimit}"
                    else -> "配额待同步"
                }
            }
        }
        // Counts only visible people who are online, not the whole feed.
        binding.onlineCount.text = "● 本页 ${snapshot.count { it.online }} 人在线 · $quotaText"
        binding.personImage.contentDescription = "${person.displayName}的生活人像"
        binding.personName.text = person.displayName
        binding.personAge.text = person.age.toString()
        val place = PersonCache.buildSubtitle(person)
        binding.personPlace.isVisible = place.isNotBlank()
        // The place line is hidden and emptied when the subtitle is blank; otherwise it gets the ⌖
        // prefix.
        binding.personPlace.text = place.takeIf { it.isNotBlank() }?.let { "⌖ $it" }.orEmpty()
        binding.personBio.text = person.bio
        binding.personStatus.text = if (online) "● 在线" else "• 离线"
        binding.personStatus.setBackgroundResource(
            if (online) {
                R.drawable.encounter_status_online
            } else {
                R.drawable.encounter_status_offline
            }
        )
        binding.personStatus.setTextColor(Color.parseColor(if (online) "#168D5B" else "#777079"))
        binding.profileButton.contentDescription = "查看${displayName}完整资料"
        binding.profileActionLabel.text = "查看完整资料  ›"
        // alreadyGreeted means a greeting is in flight, which turns the button off and shows it as
        // sending. hasPrivateChat switches the icon and label to private chat.
        val alreadyGreeted = sentGreetIds.contains(personId)
        // The stored greeting is looked up under the session user id, or 0 when there is no
        // session. A hit is cached in pendingGreetIds, so later renders skip the store.
        val hasPrivateChat = pendingGreetIds.contains(personId) || greetRecordStore.hasGreeted(
            sessionProvider.loadSession()?.user?.id ?: 0L,
            personId
        ).also { if (it) pendingGreetIds += personId }
        binding.greetButton.isEnabled = !alreadyGreeted
        binding.greetButton.alpha = if (alreadyGreeted) 0.72f else 1f
        binding.greetButton.isSelected = hasPrivateChat
        binding.greetButton.contentDescription = when {
            alreadyGreeted -> "正在向${displayName}发送招呼"
            hasPrivateChat -> "与${displayName}私聊"
            else -> "向${displayName}打招呼"
        }
        binding.greetIcon.setImageResource(
            if (hasPrivateChat) R.drawable.home_private_chat else R.drawable.home_hi_greet
        )
        binding.greetIcon.heartbeatEnabled = !alreadyGreeted && !hasPrivateChat
        binding.greetLabel.text = when {
            alreadyGreeted -> "发送中…"
            hasPrivateChat -> "私聊"
            else -> "打个招呼"
        }
        binding.encounterPhotoFrame.contentDescription = "${displayName}，${person.age}岁，左右滑动切换"

        // direction 1 starts both cards 24 dp to the right at 62% alpha and eases them to rest in
        // 220 ms; -1 starts them from the left.
        if (direction != 0) {
            val offset = dpToPx(24) * if (direction > 0) 1 else -1
            listOf(binding.encounterPhotoFrame, binding.actionCard).forEach { view ->
                view.alpha = 0.62f
                view.translationX = offset.toFloat()
                view.animate().alpha(1f).translationX(0f).setDuration(220L).start()
            }
        }
    }

    /**
     * Returns false when the move is refused before anything changes: busy, a single person, or a
     * quota that is unknown or used up. Returns true once the move is committed, even if the
     * request then fails at once. Callers use false to spring a dragged card back.
     */
    internal fun trySwipe(delta: Int, animateButton: Boolean, velocity: Float = 0f): Boolean {
        if (confirmingView || animating) return false
        val snapshot = visiblePeople()
        if (snapshot.size <= 1) return false
        val status = quotaStatus
        // Without a usable quota the move is refused with a toast and a forced refetch. If a fetch
        // is already in flight, that refetch is queued.
        if (status == null || quotaSyncing || quotaError.isNotBlank()) {
            val message = quotaError.ifBlank { "正在从清欢平台同步今日翻看配额" }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            refreshQuota(force = true)
            return false
        }
        // Unlimited status skips the count check. Otherwise zero remaining opens the quota dialog.
        if (!status.unlimited && status.remaining <= 0) {
            showQuotaDialog()
            return false
        }
        val oldIndex = currentIndex
        // Wraps around: index 4 with delta 1 in a deck of 5 goes to 0.
        val targetIndex = Math.floorMod(oldIndex + delta, snapshot.size)
        val targetPerson = snapshot[targetIndex]
        val currentUserId = encounterRepository.accountStore.getCurrentUserId()
        val storedPending = if (currentUserId != null) {
            encounterRepository.quotaStore.storage.read(currentUserId)
        } else {
            null
        }
        // An unconfirmed consume saved for this user takes priority over the chosen target, so
        // that same request is retried for the same person. Its deck index is -1 if that person is
        // no longer visible.
        val targetId = storedPending?.targetUserId ?: targetPerson.personId
        val pendingTargetIndex = snapshot.indexOfFirst { it.personId == targetId }
        // From here on, touches and further swipes are blocked until the consume result settles
        // the move.
        confirmingView = true
        if (animateButton) {
            cancelCardAnimations()
            animating = true
            this.pendingIndex = null
            swipeActive = false
            preloadNext(delta)
            // The card flies past the edge. At width 1080 px, a forward swipe (delta 1, leftward)
            // ends at -1296 px and a back swipe at +1296, tilting -13° or 13°. The width floor of
            // 360 dp still gives a real distance before the root is measured.
            val exitX = binding.root.width.coerceAtLeast(
                dpToPx(360)
            ).toFloat() * if (delta > 0) -1.2f else 1.2f
            val exitRotation = if (delta > 0) -13f else 13f
            val cardWidth = binding.root.width.coerceAtLeast(dpToPx(360)).toFloat()
            val travel = kotlin.math.abs(exitX - binding.encounterPhotoFrame.translationX)
            // Duration is the shorter of two times: covering the remaining travel at the fling
            // speed, and 230 ms scaled by travel/width (kept between 0.35 and 1.25). The result is
            // then kept within 140–280 ms. For example, travel and width of 1080 at 4000 px/s give
            // 270 and 230, so 230 ms; at 8000 px/s, 135 is raised to 140 ms. Below 1 px/s, the
            // speed term drops out.
            val duration = if (cardWidth <= 0f) {
                230L
            } else {
                listOf(
                    if (kotlin.math.abs(velocity) >= 1f) {
                        (travel / kotlin.math.abs(velocity) * 1_000f).toLong()
                    } else {
                        Long.MAX_VALUE
                    },
                    ((travel / cardWidth).coerceIn(0.35f, 1.25f) * 230f).toLong()
                ).min().coerceIn(140L, 280L)
            }
            // The action card and the photo use the same path, duration and easing, so they leave
            // together.
            binding.actionCard.animate().translationX(exitX).translationY(dpToPx(20).toFloat())
                .rotation(exitRotation).alpha(0f).setDuration(duration)
                .setInterpolator(DecelerateInterpolator(1.35f)).start()
            binding.encounterPhotoFrame.animate().translationX(exitX).translationY(dpToPx(20).toFloat())
                .rotation(exitRotation).alpha(0f).setDuration(duration)
                .setInterpolator(DecelerateInterpolator(1.35f)).withEndAction {
                    swipeActive = true
                    completePendingSwipe()
                }.withEndAction(DeferredAction(this, 0)).start()
        } else {
            // Button moves have no exit animation. This render runs with confirmingView set, which
            // disables the nav buttons and shows the confirming status.
            render(0)
        }
        // The move lands on the confirmed target's index when that person is still visible, else
        // on the computed index. A drag swipe hands the index to completePendingSwipe; a button
        // move takes it at once and slides in from its own side.
        val onSuccess = {
            val resolvedIndex = pendingTargetIndex.takeIf { it >= 0 } ?: targetIndex
            if (animateButton) {
                pendingIndex = resolvedIndex
                completePendingSwipe()
            } else {
                currentIndex = resolvedIndex
                confirmingView = false
                render(delta)
            }
        }
        // Undoes the move: animations stop, the cards snap back, and the flags clear. After the
        // toast the quota is refetched by force, since the server count may differ from the local
        // one.
        val onFailure = { failure: ApiFailure ->
            if (animateButton) {
                binding.actionCard.animate().cancel()
                binding.encounterPhotoFrame.animate().cancel()
                binding.nextEncounterPhotoFrame.animate().cancel()
                animating = false
                this.pendingIndex = null
                swipeActive = false
                confirmingView = false
                resetCards(animate = false)
                if (!applyPendingResult()) render(0)
            } else {
                confirmingView = false
                render(0)
            }
            Toast.makeText(activity, failure.userMessage, Toast.LENGTH_LONG).show()
            refreshQuota(force = true)
        }
        // Adapts a quota-shaped result to the two handlers. A success also stores the returned
        // quota.
        val callback: (ApiResult<EncounterQuotaStatus>) -> Unit = { result ->
            result.onSuccess {
                quotaStatus = it
                quotaError = ""
                onSuccess()
            }.onFailure { onFailure(it.failure) }
        }
        val userId = encounterRepository.accountStore.getCurrentUserId()
        val targetUserId = targetId.trim()
        // Early failures go through the same callback synchronously, so the card state unwinds as
        // it would for a server failure, and the method still returns true.
        if (userId == null) {
            callback(ApiResult.Failure(ApiFailure.Unauthorized("请先登录后再翻看推荐")))
            return true
        }
        if (!PendingEncounterConsumeValidator.userIdPattern.matches(targetUserId)) {
            callback(ApiResult.Failure(ApiFailure.Business(-1, "交友推荐目标无效，请刷新后重试")))
            return true
        }
        // The shared set is guarded by LOCK. add returns false when a consume for this user is
        // already in flight, and that second move is refused rather than sent.
        val added = synchronized(EncounterQuotaLoader.LOCK) {
            EncounterQuotaLoader.pendingIds.add(userId)
        }
        if (!added) {
            callback(ApiResult.Failure(ApiFailure.Business(-1, "翻看请求正在处理，请稍候")))
            return true
        }
        val stored = encounterRepository.quotaStore.storage.read(userId)
        // A saved request for another person blocks the move: only the original target may be
        // retried. finishPending still receives this failure, with the caller's callback.
        if (stored != null && stored.targetUserId != targetUserId) {
            EncounterQuotaLoader.finishPending(
                userId,
                ApiResult.Failure(ApiFailure.Business(-1, "上一条翻看结果尚未确认，请重试原目标")),
                callback
            )
            return true
        }
        // A fresh request id is a random UUID lowercased with Locale.ROOT, so its text does not
        // depend on the device locale.
        val pending = stored ?: PendingEncounterConsume(
            UUID.randomUUID().toString().lowercase(Locale.ROOT),
            targetUserId
        )
        if (stored == null) {
            // The request id must be persisted before sending so a retry reuses it.
            if (!encounterRepository.quotaStore.storage.persist(userId, pending)) {
                EncounterQuotaLoader.finishPending(
                    userId,
                    ApiResult.Failure(ApiFailure.Configuration("无法安全保存翻看请求")),
                    callback
                )
                return true
            }
        }
        // A failed answer leaves the saved request in place, so the next trySwipe reuses its id
        // and target.
        encounterRepository.apiClient.consumeEncounter(pending.requestId, pending.targetUserId) { result ->
            // The server answered for this request id, so the kept request is dropped; the first
            // commit's consume callback goes on with the swipe or unwinds it (failed, refused, target gone).
            if (result is ApiResult.Success) encounterRepository.quotaStore.storage.clearAccount(userId)
            EncounterQuotaLoader.finishPending(userId, result, EncounterConsumeCallback(this, animateButton, pendingTargetIndex, targetIndex, delta))
        }
        return true
    }

    /**
     * Returning true consumes the event; returning false leaves it to the view's own handling.
     */
    private fun handleSwipeTouch(card: View, event: MotionEvent): Boolean {
        if (confirmingView || animating) {
            // A gesture that starts now is swallowed whole, so it leaves no tracker behind.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) { velocityTracker?.recycle(); velocityTracker = null }
            return true
        }
        val density = activity.resources.displayMetrics.density
        return when (event.actionMasked) {
            // Raw screen coordinates are used because the card itself moves under the finger, so
            // view-relative positions would shift during the drag.
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.rawX
                touchDownY = event.rawY
                dragging = false
                swipeActive = false
                pendingIndex = null
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().also {
                    it.addMovement(event)
                }
                // A clickable view also gets the press, so a tap without a drag still clicks.
                !card.isClickable
            }
            MotionEvent.ACTION_MOVE -> {
                if (velocityTracker == null) return true
                velocityTracker?.addMovement(event)
                val deltaX = event.rawX - touchDownX
                // Touch slop is 8 dp. Once either axis exceeds it, the larger axis decides. A
                // vertical start leaves dragging false and is tested again on later moves, so the
                // gesture can still turn horizontal.
                if (!dragging && (kotlin.math.abs(deltaX) > 8f * density || kotlin.math.abs(event.rawY - touchDownY) > 8f * density)) {
                    dragging = kotlin.math.abs(deltaX) > kotlin.math.abs(event.rawY - touchDownY)
                }
                if (dragging) {
                    // Asks the parent not to intercept the rest of the gesture, so it keeps
                    // reaching this card.
                    card.parent?.requestDisallowInterceptTouchEvent(true)
                    // A drag ends the view's own press, so no click follows the swipe.
                    card.isPressed = false
                    card.cancelLongPress()
                    // progress reaches 1 at 48% of the card's width: width 1000 with dx -240 gives
                    // 0.5. Dragging left (negative dx) previews the next person; dragging right
                    // previews the previous one.
                    val progress = (abs(deltaX) / (card.width.coerceAtLeast(1) * 0.48f)).coerceIn(0f, 1f)
                    val direction = if (deltaX < 0) 1 else -1
                    preloadNext(direction)
                    binding.encounterPhotoFrame.apply {
                        translationX = deltaX
                        translationY = dpToPx(10) * progress
                        // The photo tilts 8° when dragged 80% of its width. The action card moves
                        // a third as far with a smaller tilt. The peek card grows from 94% to full
                        // size and from 58% to full alpha as progress goes from 0 to 1.
                        rotation = deltaX / (width.coerceAtLeast(1) * 0.8f) * 8f
                        alpha = 1f - progress * 0.12f
                    }
                    binding.actionCard.apply {
                        translationX = deltaX * 0.34f
                        translationY = dpToPx(8) * progress
                        rotation = deltaX / width.coerceAtLeast(1) * 3f
                        alpha = 1f - progress * 0.08f
                    }
                    binding.nextEncounterPhotoFrame.apply {
                        scaleX = 0.94f + 0.06f * progress
                        scaleY = 0.94f + 0.06f * progress
                        alpha = 0.58f + 0.42f * progress
                    }
                    true
                } else {
                    false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (velocityTracker == null) return true
                velocityTracker?.addMovement(event)
                velocityTracker?.computeCurrentVelocity(1_000, maxFlingVelocity)
                val horizontalVelocity = velocityTracker?.xVelocity ?: 0f
                velocityTracker?.recycle()
                velocityTracker = null
                // A release without a drag returns false, so the view's own handling still gets
                // the up event.
                if (!dragging) return false
                dragging = false
                val deltaX = event.rawX - touchDownX
                val frameWidth = binding.encounterPhotoFrame.width.coerceAtLeast(1)
                // Commits when the drag passes 28% of the frame width or the fling is faster than
                // minFlingVelocity. A non-zero velocity's sign decides over the drag's. For
                // example, at width 1000, dx -150 (under the 280 threshold) with velocity -2500
                // (over 2160) gives direction 1, the next person.
                val direction = if (
                    kotlin.math.abs(deltaX) > frameWidth * 0.28f ||
                    kotlin.math.abs(horizontalVelocity) > minFlingVelocity
                ) {
                    if (horizontalVelocity != 0f) -sign(horizontalVelocity).toInt() else -sign(deltaX).toInt()
                } else {
                    0
                }
                // A swipe that is too short, or refused by trySwipe, springs the cards back and
                // applies any parked feed result.
                if (direction == 0 || !trySwipe(direction, animateButton = true, velocity = horizontalVelocity)) {
                    swipeActive = false
                    pendingIndex = null
                    resetCards(animate = true)
                    applyPendingResult()
                }
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture unwinds like a refused release and also clears the view's
                // press state.
                card.isPressed = false
                card.cancelLongPress()
                velocityTracker?.recycle()
                velocityTracker = null
                dragging = false
                swipeActive = false
                pendingIndex = null
                resetCards(animate = true)
                applyPendingResult()
                true
            }
            else -> false
        }
    }

    /**
     * Also clears pendingIndex and swipeActive, so a completePendingSwipe arriving after a reset
     * does nothing. The resting values match a drag's progress 0, such as the peek card's 94%
     * scale and 58% alpha.
     */
    internal fun resetCards(animate: Boolean) {
        cancelCardAnimations()
        pendingIndex = null
        swipeActive = false
        val cards = listOf(binding.encounterPhotoFrame, binding.actionCard)
        val peekCard = binding.nextEncounterPhotoFrame
        if (!animate) {
            cards.forEach { card ->
                card.translationX = 0f
                card.translationY = 0f
                card.rotation = 0f
                card.alpha = 1f
            }
            peekCard.apply {
                scaleX = 0.94f
                scaleY = 0.94f
                alpha = 0.58f
            }
            return
        }
        // The animated path springs back in 180 ms with a slight overshoot.
        cards.forEach { card ->
            card.animate().translationX(0f).translationY(0f).rotation(0f).alpha(1f)
                .setDuration(180L).setInterpolator(OvershootInterpolator(0.72f)).start()
        }
        peekCard.animate().scaleX(0.94f).scaleY(0.94f).alpha(0.58f).setDuration(180L)
            .setInterpolator(OvershootInterpolator(0.72f)).start()
    }

    internal fun cancelCardAnimations() {
        binding.encounterPhotoFrame.animate().cancel()
        binding.actionCard.animate().cancel()
        binding.nextEncounterPhotoFrame.animate().cancel()
    }

    fun openProfile(initialMode: CallMode, entrySource: String) {
        val target = currentPerson() ?: return
        // Voice and video stay disabled until the detail request answers. They are not re-enabled
        // when the activity's API context is no longer valid.
        binding.voiceAction.isEnabled = false
        binding.videoAction.isEnabled = false
        val personId = target.personId
        apiClient.personDetail(personId) { result ->
            activity.runOnUiThread {
                if (!activity.isApiContextValid) return@runOnUiThread
                binding.voiceAction.isEnabled = true
                binding.videoAction.isEnabled = true
                result.onSuccess {
                    activity.showPersonDetail(it, initialMode, entrySource)
                }.onFailure {
                    activity.showApiFailure("清欢详情加载", it)
                }
            }
        }
    }

    fun currentPerson(): HomePerson? = visiblePeople().getOrNull(currentIndex)

    /**
     * Recomputed from people on every call, and empty when people is null. Only featured people
     * with a main image and at least one album photo are kept.
     */
    internal fun visiblePeople(): List<HomePerson> =
        people.orEmpty().filter { it.featured && it.imageUrl.isNotBlank() && it.albumPhotoCount > 0 }

    private fun startPrivateChat(person: HomePerson) {
        // Taps are ignored while a greeting to this person is in flight. The render after opening
        // the chat refreshes the greet button.
        if (sentGreetIds.contains(person.personId)) return
        activity.showChatScreen(person)
        render(0)
    }

    internal fun onGreetFailed(person: HomePerson, failure: ApiFailure) {
        // Forgets the private-chat mark and redraws only if that person is on screen. Network and
        // parsing failures get a suffix telling the user a retry is safe.
        pendingGreetIds.remove(person.personId)
        if (currentPerson()?.personId == person.personId) render(0)
        val suffix = if (failure is ApiFailure.Network || failure is ApiFailure.Parsing) {
            "；可安全重试"
        } else {
            ""
        }
        Toast.makeText(activity, failure.userMessage + suffix, Toast.LENGTH_LONG).show()
    }

    fun skipCurrent(direction: Int) {
        // Ignored while a drag swipe animates. An empty deck shows the no-results state, a single
        // person does nothing, and otherwise the move runs through trySwipe without an exit
        // animation.
        if (animating) return
        val snapshot = visiblePeople()
        if (snapshot.isEmpty()) {
            showEmptyState("暂无更多推荐", "平台当前没有符合条件的用户，可以稍后再来或使用搜索。", true)
            return
        }
        if (snapshot.size > 1) trySwipe(direction, animateButton = false)
    }

    private fun showEmptyState(title: String, subtitle: String, interactive: Boolean) {
        // Everything is disabled first. The profile button and photo are then re-enabled when the
        // state is interactive, so this order keeps them tappable.
        setActionsEnabled(enabled = false, navEnabled = false)
        binding.personImage.setImageDrawable(null)
        binding.nextPersonImage.setImageDrawable(null)
        binding.nextEncounterPhotoFrame.isGone = true
        binding.onlineCount.text = "● 平台"
        binding.personImage.contentDescription = title
        binding.personName.text = title
        binding.personAge.text = ""
        binding.personPlace.text = if (interactive) "轻触卡片重新加载" else "请稍候"
        binding.personBio.text = subtitle
        // The status reads as loading only while a feed load is running.
        binding.personStatus.text = if (loading) "加载中" else "暂无"
        binding.personStatus.setBackgroundResource(R.drawable.encounter_status_offline)
        binding.personStatus.setTextColor(Color.parseColor("#777079"))
        binding.profileButton.isEnabled = interactive
        binding.profileButton.alpha = if (interactive) 1f else 0.45f
        binding.encounterPhotoFrame.isEnabled = interactive
        binding.encounterPhotoFrame.alpha = if (interactive) 1f else 0.72f
        binding.profileButton.contentDescription = if (interactive) "重新加载交友推荐" else title
        binding.profileActionLabel.text = if (interactive) "轻触重新加载  ›" else "正在连接平台…"
        binding.greetButton.contentDescription = "暂无可打招呼用户"
        binding.greetIcon.heartbeatEnabled = false
        binding.greetLabel.text = "打个招呼"
        binding.encounterPhotoFrame.contentDescription = if (interactive) "重新加载交友推荐" else title
    }

    private fun setActionsEnabled(enabled: Boolean, navEnabled: Boolean) {
        listOf(
            binding.profileButton,
            binding.encounterPhotoFrame,
            binding.greetButton,
            binding.voiceAction,
            binding.videoAction
        ).forEach {
            it.isEnabled = enabled
            // Disabled views are dimmed to 45% alpha and enabled ones restored to full.
            it.alpha = if (enabled) 1f else 0.45f
        }
        listOf(binding.previousButton, binding.nextButton).forEach {
            it.isEnabled = navEnabled
            it.alpha = if (navEnabled) 1f else 0.45f
        }
    }

    internal fun showQuotaDialog() {
        // At most one dialog is shown at a time, and none without a quota status. The message
        // takes used and dailyLimit from that status, and the positive button opens the profile
        // tab.
        if (quotaDialog?.isShowing == true) return
        val status = quotaStatus ?: return
        quotaDialog = StyledDialog(
            activity,
            DialogSpec(
                title = "今日免费遇见次数已用完",
                message = "清欢平台确认今天已使用 ${status.used}/${status.dailyLimit} 次免费翻看。配额按平台日期恢复；开通 VIP 后由平台返回不限次数状态。",
                customView = null, items = null, singleChoiceIndex = -1, itemListener = null,
                positiveLabel = "查看 VIP",
                positiveListener = { _, _ -> activity.selectTab(R.string.nav_profile) },
                negativeLabel = "明天再来", negativeListener = null,
                cancelable = true, cancelableOnTouchOutside = true, cancelListener = null,
            )
        ).also { it.setOnDismissListener { quotaDialog = null } }
            .also { it.setOnDismissListener(DismissClearListener(this, 0)) }.also(StyledDialog::show)
    }

}

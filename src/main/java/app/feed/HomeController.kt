/*
 * Builds and drives the home feed screen: it inflates the layout into a HeaderBinding and wires a
 * two-entry swipeable banner with timed auto-advance, the category tabs, and a two-column grid of
 * person cards. Recommendations are cached per CallRouteKind in recommendedByKind. load fetches
 * one kind and stamps it with a request counter so that only the newest reply is applied, then
 * redraws through renderCards when that kind is the current route. renderCards reuses card views
 * keyed by personId and rebuilds the slot list in display order. Rendering work is coalesced by
 * scheduleRender into at most one pending FeedRunnable, and banner auto-advance only runs after
 * setActive(true).
 */
package app.feed

import sollatix.SollatixController
import sollatix.SollatixRepository
import sollatix.CallRouteKind
import sollatix.PersonCache
import sollatix.RecommendationRepository
import sollatix.RefreshStamp
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import app.auth.AuthSessionStore
import app.ui.binding.HeaderBinding
import cards.PersonCardViews
import app.util3.RecordValidator
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.ui.HeartbeatImageView
import com.obdavio.qinghuan.ui.StickyHeaderScrollView
import java.util.Locale
import kotlin.math.abs
import views.ViewFinder

/**
 * refreshOnStart gates both the load in init and every load triggered from onRefreshRequested.
 */
class HomeController(internal val activity: MainActivity, private val refreshOnStart: Boolean = false) {
    // Required views are looked up in layout order; the first missing one aborts construction.
    internal val binding: HeaderBinding = activity.layoutInflater.inflate(R.layout.screen_home, null, false).let { view ->
        val bannerArt = requireChild(view, R.id.bannerArt) as ImageView
        val bannerDotOne = requireChild(view, R.id.bannerDotOne) as TextView
        val bannerDotTwo = requireChild(view, R.id.bannerDotTwo) as TextView
        val bannerPreviewArt = requireChild(view, R.id.bannerPreviewArt) as ImageView
        // Looked up only so that construction fails if the view is absent; the result is not kept.
        requireChild(view, R.id.categoryTabs) as LinearLayout
        val discoveryTitle = requireChild(view, R.id.discoveryTitle) as TextView
        val goddessNote = requireChild(view, R.id.goddessNote) as TextView
        val homeRefreshBoundary = requireChild(view, R.id.homeRefreshBoundary)
        val homeRefreshContent = requireChild(view, R.id.homeRefreshContent) as LinearLayout
        val homeSafetyBanner = requireChild(view, R.id.homeSafetyBanner) as FrameLayout
        // The inflated view itself is the scroll container, and it is passed to HeaderBinding in
        // two argument positions.
        val root = view as StickyHeaderScrollView
        val peopleColumnGap = requireChild(view, R.id.peopleColumnGap) as Space
        val peopleColumnLeft = requireChild(view, R.id.peopleColumnLeft) as LinearLayout
        val peopleColumnRight = requireChild(view, R.id.peopleColumnRight) as LinearLayout
        val searchButton = requireChild(view, R.id.searchButton) as FrameLayout
        // Presence check only, like categoryTabs above.
        requireChild(view, R.id.speedMatchRow) as LinearLayout
        val tabAll = requireChild(view, R.id.tabAll) as TextView
        val tabGoddess = requireChild(view, R.id.tabGoddess) as TextView
        val tabNearby = requireChild(view, R.id.tabNearby) as TextView
        val videoMatch = requireChild(view, R.id.videoMatch) as FrameLayout
        val voiceMatch = requireChild(view, R.id.voiceMatch) as FrameLayout
        HeaderBinding(
            root, bannerArt, bannerDotOne, bannerDotTwo, bannerPreviewArt, discoveryTitle, goddessNote,
            homeRefreshBoundary, homeRefreshContent, homeSafetyBanner, root, peopleColumnGap, peopleColumnLeft,
            peopleColumnRight, searchButton, tabAll, tabGoddess, tabNearby, videoMatch, voiceMatch,
        )
    }

    /**
     * Index of the banner being previewed during a drag, or -1 when there is no preview.
     * resetSwipe restores -1, and a released drag only commits when the value is 0 or more.
     */
    internal var lastRenderKey = -1

    /**
     * Bound to the main looper so the autoScroll runnable runs on the UI thread alongside the
     * views it changes.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Changed only through setActive, which ignores repeats; scheduleAutoScroll does nothing while
     * this is false.
     */
    internal var active = false
    /** When a posted route refresh (TaskRunnable kind 3) last ran, in epoch millis. */
    internal var lastUpdated = 0L
    /**
     * While true, scheduleRender posts nothing, including the call at the end of renderCards.
     */
    var paused = false
    internal var bannerIndex = 0
    internal var touchStartX = 0f
    internal var touchStartY = 0f
    internal var pagerDragging = false
    /**
     * Set to 1 while the finger drags left and the next banner is previewed, to -1 while it drags
     * right and the previous banner is previewed, and to 0 when no drag is under way.
     */
    internal var swipeDirection = 0
    private var touchDownAt = 0L
    /**
     * Set when a FeedRunnable is posted, so repeated scroll events queue only one.
     */
    internal var renderScheduled = false
    /**
     * Route whose pull-to-refresh indicator is showing; the load callback for that kind clears it
     * and finishes the refresh.
     */
    internal var userRefreshKind: CallRouteKind? = null
    internal var mode = LocalCallState.ALL
    private val qinghuanApiClient = QinghuanApiClient(activity); internal val authStore = AuthSessionStore(activity)
    private val recommendations = RecommendationRepository(activity)
    internal val sollatixController = SollatixController(activity)
    internal val sollatixRepository = SollatixRepository(activity)
    /**
     * Ids drawn with the private-chat icon: confirmed greets, plus ids the repository reports as
     * already greeted.
     */
    internal val pendingGreets = linkedSetOf<String>()
    /**
     * Ids whose greet is drawn as in flight (dimmed and disabled) by renderCards.
     */
    internal val greetedIds = linkedSetOf<String>()

    /**
     * Every CallRouteKind entry becomes a key, seeded from the repository's cached
     * recommendations. The value is null when nothing is cached; otherwise it is the list returned
     * by PersonCache.cachePeople.
     */
    internal val recommendedByKind = CallRouteKind.entries
        .associateWith { kind ->
            recommendations.getCachedRecommendations(kind)?.people
                ?.let(PersonCache::cachePeople)
        }
        .toMutableMap()
    /**
     * Kinds with a request outstanding; load refuses to start a second request for a kind in this
     * set.
     */
    internal val loadingKinds = mutableSetOf<CallRouteKind>()
    /**
     * Failure messages per kind. A non-blank entry switches the empty-state text to the retry
     * hint, and a successful load removes it.
     */
    internal val emptyHints = mutableMapOf<CallRouteKind, String>()
    private var lastFetch = RefreshStamp.current
    /**
     * Per-kind counter that load increments. A reply is applied only if its number still matches,
     * so with requests 1 and 2 both outstanding, only the reply to 2 is used.
     */
    internal val requestIds = mutableMapOf<CallRouteKind, Int>()
    /**
     * Kinds that got a refresh request while a load was running; each is replayed once as a
     * refresh when that load ends.
     */
    internal val pendingMore = mutableSetOf<CallRouteKind>()
    /**
     * Image slots of the cards currently shown, in grid order, rebuilt on every renderCards pass
     * that has people.
     */
    internal val slots = arrayListOf<HomeImageSlot>()
    /**
     * Card views keyed by personId, reused across renders until that person drops out of the list.
     */
    internal val cards = mutableMapOf<String, HomeCard>()
    /**
     * Person ids removed from this set whenever their image is reset to the placeholder, and
     * pruned to the people currently shown.
     */
    internal val imageKeys = mutableSetOf<String>()
    /**
     * Pruned on each render to the trimmed image URLs of the people currently shown.
     */
    internal val trimmedUrls = mutableSetOf<String>()
    internal val banners = listOf(
        BannerEntry(R.drawable.home_fraud_banner_p30, "防诈骗指南"),
        BannerEntry(R.drawable.home_community_banner_p30, "社区规范"),
    )

    /**
     * Advances one banner and wraps, so with two entries index 1 moves back to 0.
     */
    internal val autoScroll = Runnable { onBannerChanged((bannerIndex + 1) % banners.size) }
    internal val route: CallRouteKind get() = when (mode) { LocalCallState.ALL -> CallRouteKind.ALL; LocalCallState.GODDESS -> CallRouteKind.FEATURED }
    /**
     * Reads the session on every access, so the tabs and cards follow a session change on the next
     * render. True only for the trimmed, lowercased gender values listed below.
     */
    private val isFemale: Boolean
        get() {
            val gender = authStore.loadSession()?.user?.gender?.trim()?.lowercase(Locale.ROOT)
            return gender == "2" || gender == "female" || gender == "woman" || gender == "女" || gender == "女生"
        }

    /**
     * Dots, banner and buttons get their click handlers first; the touch listener and the refresh
     * and scroll hooks follow, and the initial renders come last.
     */
    init {
        binding.bannerDotOne.setOnClickListener { onBannerChanged(0) }
        binding.bannerDotTwo.setOnClickListener { onBannerChanged(1) }
        binding.homeSafetyBanner.setOnClickListener { activity.showHomeNotice() }
        // Horizontal drags on the banner preview the neighbouring entry and either commit or snap back.
        binding.homeSafetyBanner.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartX = event.x
                    touchStartY = event.y
                    touchDownAt = SystemClock.uptimeMillis()
                    pagerDragging = false
                    handler.removeCallbacks(autoScroll)
                    // Returning false leaves the down event unconsumed, so a tap can still reach
                    // the click handler.
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - touchStartX
                    // A drag starts only after more than 8dp of horizontal travel that also
                    // exceeds the vertical travel. For example, dx 12dp with dy 5dp starts one,
                    // while dx 12dp with dy 15dp does not. Once started, it stays on until up or
                    // cancel.
                    if (!pagerDragging && abs(dx) > dp(8) && abs(dx) > abs(event.y - touchStartY)) pagerDragging = true
                    if (pagerDragging) {
                        // mod keeps the preview index in range: from banner 0, dragging right
                        // gives (0 - 1).mod(2) = 1.
                        val direction = if (dx < 0f) 1 else -1
                        // The preview bitmap is reloaded only when the direction flips, not on
                        // every move.
                        if (direction != swipeDirection) {
                            swipeDirection = direction
                            lastRenderKey = (bannerIndex + direction).mod(banners.size)
                            ImageLoader.showCachedBitmapAsync(activity, binding.bannerPreviewArt, banners[lastRenderKey].imageRes)
                            binding.bannerPreviewArt.visibility = View.VISIBLE
                        }
                        binding.bannerArt.translationX = dx
                        // The preview sits one banner width beside the main art, on the side it
                        // slides in from.
                        binding.bannerPreviewArt.translationX = dx + direction * binding.homeSafetyBanner.width
                    }
                    // Move events are consumed once dragging so the scroll view does not handle
                    // the same gesture.
                    pagerDragging
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val dragged = pagerDragging
                    pagerDragging = false
                    if (dragged) {
                        val dx = event.x - touchStartX
                        // A quick fling is a release within 250ms of the down event after more
                        // than 24dp of travel.
                        val quickFling = SystemClock.uptimeMillis() - touchDownAt < 250 && abs(dx) > dp(24)
                        // Only a real ACTION_UP with a preview commits, and only after a fling or
                        // a drag past a third of the width. With a width of 900px, dx = -320
                        // commits, while dx = -250 snaps back unless it was fast.
                        if (event.actionMasked == MotionEvent.ACTION_UP && lastRenderKey >= 0 &&
                            (quickFling || abs(dx) > binding.homeSafetyBanner.width / 3f)
                        ) {
                            onBannerChanged(lastRenderKey)
                        } else {
                            // Snapping back animates the art home, then resetSwipe clears the
                            // preview; the timer restarts right away.
                            animateSwipe()
                            scheduleAutoScroll()
                        }
                    } else {
                        scheduleAutoScroll()
                    }
                    // A finished drag consumes the up event so it is not also taken as a click.
                    dragged
                }
                else -> false
            }
        }
        binding.voiceMatch.setOnClickListener { activity.startVoiceCall() }
        binding.videoMatch.setOnClickListener { activity.startVideoCall() }
        binding.searchButton.setOnClickListener { activity.showSearch() }
        binding.tabAll.setOnClickListener { switchMode(LocalCallState.ALL) }
        binding.tabGoddess.setOnClickListener { switchMode(LocalCallState.GODDESS) }
        binding.tabNearby.setOnClickListener { activity.showHomeCity() }
        // The first commit's fuller handler: the safety banner opens the guide of the banner shown.
        listOf(binding.bannerDotOne, binding.bannerDotTwo, binding.homeSafetyBanner, binding.voiceMatch, binding.videoMatch,
            binding.searchButton, binding.tabAll, binding.tabGoddess, binding.tabNearby)
            .forEachIndexed { kind, view -> view.setOnClickListener(NavClickListener(this, kind)) }
        // Pull-to-refresh routes through refreshFromUser so the indicator can be stopped by the
        // matching load reply.
        binding.homeScroll.setOnRefresh(::refreshFromUser)
        binding.homeScroll.setPullRefreshContent(binding.homeRefreshContent)
        // Any scroll only queues a render; scheduleRender collapses bursts into one frame
        // callback.
        binding.homeScroll.setOnScrollChangeListener { _, _, _, _, _ -> scheduleRender() }
        renderBanner()
        renderTabs()
        // load may itself render the loading state when the route has nothing cached; the
        // renderCards after it then draws the final state for this pass.
        if (refreshOnStart) load()
        renderCards()
    }
    /**
     * Recording the route before loading lets the reply for that kind finish the pull indicator.
     */
    private fun refreshFromUser() {
        userRefreshKind = route
        load(true)
    }

    /**
     * Selecting the current tab does nothing. Otherwise cached cards are drawn first, then a fetch
     * for the new route begins.
     */
    private fun switchMode(next: LocalCallState) {
        if (mode == next) return
        mode = next
        renderTabs()
        renderCards()
        load()
    }

    internal fun renderBanner() {
        val entry = banners[bannerIndex]
        ImageLoader.showCachedBitmapAsync(activity, binding.bannerArt, entry.imageRes)
        binding.homeSafetyBanner.contentDescription = "打开${entry.label}"
    }

    internal fun renderTabs() {
        val selected = when (mode) { LocalCallState.ALL -> binding.tabAll; LocalCallState.GODDESS -> binding.tabGoddess }
        // The label names the opposite category, chosen from the session gender.
        val oppositeCategory = if (isFemale) "男神" else "女神"
        binding.tabGoddess.text = "$oppositeCategory ✦"
        listOf(binding.tabAll, binding.tabGoddess).forEach { tab ->
            tab.setBackgroundResource(if (tab === selected) R.drawable.home_tab_active_background
                                      else android.R.color.transparent)
            tab.setTextColor(activity.getColor(if (tab === selected) R.color.qinghuan_pink
                                               else R.color.qinghuan_muted))
        }
        binding.discoveryTitle.text = if (mode == LocalCallState.GODDESS) "人气${oppositeCategory}" else "为你推荐"
        binding.goddessNote.visibility = View.GONE
    }

    /**
     * Clears both columns and redraws the people of the current route, in the Goddess tab only
     * those RecordValidator marks as featured. With no people, a single full-width status card is
     * shown instead of the grid.
     */
    internal fun renderCards() {
        binding.peopleColumnLeft.removeAllViews()
        binding.peopleColumnRight.removeAllViews()
        binding.peopleColumnGap.visibility = View.VISIBLE
        binding.peopleColumnRight.visibility = View.VISIBLE
        (binding.peopleColumnLeft.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }.also(binding.peopleColumnLeft::setLayoutParams)
        var people: List<HomePerson> = recommendedByKind[route].orEmpty()
        if (mode == LocalCallState.GODDESS) people = people.filter { RecordValidator.isFeatured(it, isFemale) }
        if (people.isEmpty()) {
            clearSlots()
            binding.peopleColumnGap.visibility = View.GONE
            binding.peopleColumnRight.visibility = View.GONE
            (binding.peopleColumnLeft.layoutParams as LinearLayout.LayoutParams).apply { width = LinearLayout.LayoutParams.MATCH_PARENT; weight = 0f }.also(binding.peopleColumnLeft::setLayoutParams)
            TextView(activity).apply {
                // Priority order: loading text first, then the retry hint when a failure was
                // recorded, otherwise the plain empty message.
                text = if (route in loadingKinds) "正在加载推荐…" else if (!emptyHints[route].isNullOrBlank()) "暂时没有推荐内容\n下拉刷新后重试" else "暂无更多推荐\n可以尝试搜索用户。"; gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER; setTextColor(activity.getColor(R.color.qinghuan_muted)); textSize = 14f; setBackgroundResource(R.drawable.dynamic_card_background); minHeight = dp(150); setPadding(dp(16), dp(20), dp(16), dp(20))
            }.also(binding.peopleColumnLeft::addView)
            return
        }
        val keys = people.map(HomePerson::personId).toSet()
        // Cards of people no longer listed are dropped and their images reset to the placeholder;
        // slots is then rebuilt from scratch below.
        cards.keys.filterNot(keys::contains).forEach { key -> cards.remove(key)?.let { ImageLoader.resetImage(activity, it.slot.imageView, it.slot.person.imageRes) }; imageKeys.remove(key) }; slots.clear()
        imageKeys.retainAll(keys); trimmedUrls.retainAll(people.map { it.imageUrl.trim() }.toSet())
        people.forEachIndexed { index, person ->
            val column = if (index.mod(2) == 0) binding.peopleColumnLeft else binding.peopleColumnRight
            val cardKey = person.personId
            // A person seen before reuses their card; a new card starts on the person's local
            // image resource.
            val card = cards.getOrPut(cardKey) {
                val inflatedCard = LayoutInflater.from(activity)
                    .inflate(R.layout.item_home_person_card, column, false)
                val cardRoot = inflatedCard as FrameLayout
                val cityPillView = requireChild(inflatedCard, R.id.cityPill) as TextView
                val goddessPillView = requireChild(inflatedCard, R.id.goddessPill) as TextView
                val greetButtonView = requireChild(inflatedCard, R.id.greetButton) as HeartbeatImageView
                val onlinePillView = requireChild(inflatedCard, R.id.onlinePill) as TextView
                val personBioView = requireChild(inflatedCard, R.id.personBio) as TextView
                val personImageView = requireChild(inflatedCard, R.id.personImage) as ImageView
                val personNameView = requireChild(inflatedCard, R.id.personName) as TextView
                val views = PersonCardViews().apply {
                    root = cardRoot
                    container = cardRoot
                    cityPill = cityPillView
                    goddessPill = goddessPillView
                    greetButton = greetButtonView
                    onlinePill = onlinePillView
                    personBio = personBioView
                    personImage = personImageView
                    personName = personNameView
                }
                personImageView.setImageResource(person.imageRes)
                HomeCard(views, HomeImageSlot(index, personImageView, person))
            }
            // When the URL or resource changed, the old bitmap is cleared and the id dropped from
            // imageKeys so the image is not left stale.
            if (card.slot.person.imageUrl != person.imageUrl || card.slot.person.imageRes != person.imageRes) {
                ImageLoader.resetImage(
                    activity,
                    card.binding.personImage,
                    person.imageRes,
                )
                imageKeys.remove(cardKey)
            }
            // The reused slot is updated in place to the new position and data before rejoining
            // slots.
            card.slot.index = index; card.slot.person = person; slots += card.slot
            val container = card.binding.container
            val greetButton = card.binding.greetButton
            val goddessPill = card.binding.goddessPill
            val onlinePill = card.binding.onlinePill
            val cityPill = card.binding.cityPill
            // This is the row number. Rows alternate between 232dp and 220dp, so indexes 0 and 1
            // get 232dp and indexes 2 and 3 get 220dp.
            val columnIndex = index / 2
            (container.layoutParams as LinearLayout.LayoutParams).apply {
                height = dp(if (columnIndex.mod(2) == 1) 220 else 232)
            }.also(container::setLayoutParams)
            card.binding.personName.text = "${person.displayName}  ${person.age}"
            card.binding.personBio.text = person.bio
            cityPill.text = PersonCache.buildSubtitle(person)
            // The city pill is hidden when the subtitle comes back blank.
            cityPill.visibility = if (cityPill.text.isNotBlank()) View.VISIBLE else View.GONE
            onlinePill.text = if (person.online) "● 在线" else "• 离线"
            onlinePill.setBackgroundResource(if (person.online) R.drawable.home_online_pill else R.drawable.home_offline_pill)
            onlinePill.setTextColor(Color.parseColor(if (person.online) "#57E39A" else "#F0EEEF"))
            goddessPill.visibility = if (RecordValidator.isFeatured(person, isFemale)) View.VISIBLE else View.GONE
            goddessPill.text = "✦ ${if (isFemale) "男神" else "女神"}"
            // Blank parts are skipped, so a person with no subtitle is read as name and age only.
            container.contentDescription = listOf("${person.displayName}，${person.age}岁", PersonCache.buildSubtitle(person)).filter(String::isNotBlank).joinToString("，")
            container.setOnClickListener { activity.startFullScreenCall(person) }
            // In-flight state for this card comes from greetedIds.
            val greeting = person.personId in greetedIds
            // The repository is only asked when pendingGreets lacks the id, using user id 0 when
            // there is no session. A positive answer is stored in pendingGreets, so later renders
            // skip the check.
            val greeted = person.personId in pendingGreets || sollatixRepository.checkSollatixStatus(
                authStore.loadSession()?.user?.id ?: 0L,
                person.personId,
            )
            if (greeted) pendingGreets += person.personId
            bindGreet(greetButton, person, greeting, greeted)
            greetButton.setOnClickListener {
                if (person.personId in pendingGreets) {
                    activity.startConversation(person.personId, person.displayName, person.imageRes, "")
                    return@setOnClickListener
                }
                if (person.personId in greetedIds) return@setOnClickListener
                greetedIds += person.personId
                bindGreet(greetButton, person, true, false)
                sollatixController.sendGreet(person) { result ->
                    greetedIds -= person.personId
                    if (result is AppResult.Success) {
                        pendingGreets += person.personId
                        bindGreet(greetButton, person, false, true)
                    } else if (result is AppResult.Failure) {
                        onGreetFailure(person, greetButton, result.error)
                    }
                }
            }
            // The first commit's fuller handler: asks the server first and keeps the greeting across restarts.
            greetButton.setOnClickListener(ChatClickListener(this, person, card.binding, 1))
            // The columns were emptied at the top of this method, so cards are appended in index
            // order.
            column.addView(card.binding.root)
        }
        // Card content is bound above; the queued FeedRunnable runs on the next animation frame.
        scheduleRender()
    }

    /** The loading / failure / empty text is drawn by renderCards. */
    internal fun renderStatus() = renderCards()

    /**
     * Returns the button to the idle greet state and shows the failure message. Network and
     * parsing failures get an extra note that retrying is possible.
     */
    internal fun onGreetFailure(person: HomePerson, view: HeartbeatImageView, failure: ApiFailure) {
        pendingGreets -= person.personId; bindGreet(view, person, false, false); val retry = if (failure is ApiFailure.Network || failure is ApiFailure.Parsing) "；可安全重试" else ""
        Toast.makeText(activity, "${failure.userMessage}$retry", Toast.LENGTH_LONG).show()
    }

    /**
     * Truncates toward zero, e.g. 8dp at density 2.75 gives 22px.
     */
    internal fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Starts at most one request per kind; the reply updates that kind's cache or failure hint and
     * redraws only if the kind is still the current route.
     */
    fun load(refresh: Boolean = false, kind: CallRouteKind = route) {
        // While a request runs, a refresh is queued for replay and a plain load is dropped.
        if (kind in loadingKinds) { if (refresh) pendingMore += kind; return }
        // The loading text is drawn only when the route has nothing cached; otherwise cached cards
        // stay visible during the fetch.
        loadingKinds += kind; if (route == kind && (recommendedByKind[kind].isNullOrEmpty())) renderCards(); val requestId = (requestIds[kind] ?: 0) + 1
        requestIds[kind] = requestId; recommendations.loadRecommendedPeople(refresh, kind) { result ->
            // Answers from superseded requests are ignored.
            if (requestIds[kind] != requestId) return@loadRecommendedPeople
            // Cleared only for the newest request, because stale replies returned above.
            loadingKinds -= kind
            if (result is AppResult.Success) {
                recommendedByKind[kind] = PersonCache.cachePeople(result.value.people)
                emptyHints.remove(kind)
            } else if (result is AppResult.Failure) {
                emptyHints[kind] = result.error.userMessage
            }
            // Finishes the pull indicator only for the route that was pulled.
            if (userRefreshKind == kind) { userRefreshKind = null; binding.homeScroll.finishRefresh() }
            if (route == kind) renderCards()
            // A refresh queued during this load runs once now, as a fresh request.
            if (pendingMore.remove(kind)) load(true, kind)
        }
    }

    /**
     * Redraws without forcing a fetch. Loading happens only when refreshOnStart is set, and it is
     * a refresh only when RefreshStamp.current has changed since the last fetch.
     */
    fun onRefreshRequested() {
        renderTabs()
        if (slots.isEmpty()) renderCards() else scheduleRender()
        if (!refreshOnStart) return
        val expired = lastFetch != RefreshStamp.current
        if (expired) lastFetch = RefreshStamp.current
        load(expired)
    }

    internal fun animateSwipe() {
        // A zero width falls back to 1px. The preview slides out toward the side it is on while
        // the main art returns to 0.
        val viewport = binding.homeSafetyBanner.width.takeIf { it > 0 }?.toFloat() ?: 1f; val translation = if (binding.bannerPreviewArt.translationX >= 0f) viewport else -viewport
        binding.bannerPreviewArt.animate().translationX(translation).setDuration(180).setInterpolator(AccelerateDecelerateInterpolator()).start()
        // The preview is hidden and the swipe state cleared only after the return animation ends.
        binding.bannerArt.animate().translationX(0f).setDuration(180).setInterpolator(AccelerateDecelerateInterpolator()).withEndAction {
            resetSwipe()
        }.start()
    }

    internal fun cancelAnimators() { binding.bannerArt.animate().cancel(); binding.bannerPreviewArt.animate().cancel() }

    internal fun resetSwipe() { binding.bannerArt.translationX = 0f; binding.bannerPreviewArt.translationX = 0f; binding.bannerPreviewArt.visibility = View.INVISIBLE; lastRenderKey = -1; swipeDirection = 0 }

    /**
     * Repeated calls with the same value do nothing. Activating restarts the banner timer, clears
     * imageKeys, and schedules a render now and again after the next layout pass. Deactivating
     * stops any swipe animation and resets the banner.
     */
    fun setActive(value: Boolean) {
        if (active == value) return; active = value
        handler.removeCallbacks(autoScroll)
        if (active) { scheduleAutoScroll(); imageKeys.clear(); scheduleRender(); binding.root.post { scheduleRender() } } else { binding.bannerArt.animate().cancel(); binding.bannerPreviewArt.animate().cancel(); resetSwipe() }
    }

    /**
     * Any earlier pending advance is removed first, so only one is ever queued, 5 seconds out.
     */
    internal fun scheduleAutoScroll() {
        if (!active) return
        handler.removeCallbacks(autoScroll)
        handler.postDelayed(autoScroll, 5000)
    }
    /**
     * Cancels any swipe animation and preview before switching, then restarts the 5-second timer.
     * key is not range-checked; callers pass 0, 1, or an index already wrapped with mod.
     */
    fun onBannerChanged(key: Int) {
        binding.bannerArt.animate().cancel()
        binding.bannerPreviewArt.animate().cancel()
        resetSwipe()
        bannerIndex = key
        handler.removeCallbacks(autoScroll)
        renderBanner()
        scheduleAutoScroll()
    }

    /**
     * Does nothing while a render is already queued or the screen is paused.
     */
    private fun scheduleRender() {
        if (renderScheduled || paused) return
        renderScheduled = true
        binding.homeScroll.postOnAnimation(FeedRunnable(this, 2))
    }

    /**
     * Drops the refreshes remembered while a load ran, so none is replayed after teardown.
     */
    internal fun cancelRequests() = pendingMore.clear()

    /**
     * Every shown image is reset to its placeholder and all card state is forgotten, so the next
     * render inflates fresh cards.
     */
    fun clearSlots() {
        slots.forEach { ImageLoader.resetImage(activity, it.imageView, it.person.imageRes) }
        slots.clear()
        cards.clear()
        imageKeys.clear()
        trimmedUrls.clear()
    }

    companion object {
        /**
         * Fails fast with the resource name of the absent view rather than returning null.
         */
        private fun requireChild(root: View, id: Int): View =
            ViewFinder.findChildView(root, id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        /**
         * Draws one of three button states. In flight: disabled, dimmed to 0.72, no heartbeat.
         * Greeted: chat icon, selected. Idle: greet icon with heartbeat. The in-flight state takes
         * priority for the description text.
         */
        @JvmStatic
        fun bindGreet(
            view: HeartbeatImageView,
            person: HomePerson,
            greeting: Boolean,
            greeted: Boolean,
        ) {
            view.isEnabled = !greeting; view.alpha = if (greeting) 0.72f else 1f; view.isSelected = greeted
            view.setImageResource(if (greeted) R.drawable.home_private_chat else R.drawable.home_hi_greet)
            view.setHeartbeatEnabled(!greeting && !greeted)
            view.contentDescription = if (greeting) "正在向${person.displayName}发送招呼" else if (greeted) "与${person.displayName}私聊" else "向${person.displayName}打招呼"
        }
    }

}

/*
 * Shows the signed-in user's own profile page: a swipeable photo pager, name, ID, online or
 * stealth status, age, verification badges, bio and a grid of personal facts, with the call and
 * message buttons relabelled for editing the profile and managing the album. onCreate sets up
 * edge-to-edge window insets and the pager, then finishes the activity if no session proof is
 * available. Every onResume rechecks the session, redraws from local stores with bindProfile, and
 * starts the photo, settings and current-user requests that are not already running. onStop
 * cancels requests still in flight and marks them stale, so the next onResume issues them again.
 */
package com.obdavio.qinghuan.profile

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.feed.ImageLoader
import app.auth.AuthSessionStore
import app.auth.SessionGate
import app.auth.SessionProof
import app.profile.AvatarResolver
import app.profile.AvatarUrls
import app.profile.InsetsPaddingListener
import app.profile.MyProfileClickListener
import app.profile.MyProfileResultHandler
import app.profile.ProfileClientProvider
import app.profile.ProfileFormatter
import app.profile.RemoteProfileStore
import app.settings.SocialSettingsStore
import app.tasks.CallbackDispatcher
import app.ui.binding.ProfileBinding
import app.util3.EdgeToEdgeHelper
import windowcompat.WindowInsetsControllerImpl
import sollatix.PhotoAdapter
import sollatix.PhotoOrderComparator
import sollatix.ProfilePhotoPage
import callbacks.PageCallbackDispatcher
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemotePhoto
import keyboard.KeyboardController
import viewcompat.Api26WindowInsetsController
import viewcompat.Api30WindowInsetsController
import viewcompat.LegacyWindowInsetsController
import androidx.core.view.ViewCompat
import prefs.StringFormatter

class MyProfileActivity : AppCompatActivity() {
    lateinit var binding: ProfileBinding
    @Suppress("UNCHECKED_CAST")
    private val apiClient by lazy(ProfileClientProvider(this, 0) as () -> QinghuanApiClient)
    @Suppress("UNCHECKED_CAST")
    val sessionStore by lazy(ProfileClientProvider(this, 1) as () -> AuthSessionStore)
    @Suppress("UNCHECKED_CAST")
    private val sessionValidator by lazy(ProfileClientProvider(this, 2) as () -> SessionGate)
    lateinit var profileStore: RemoteProfileStore
    lateinit var socialStore: SocialSettingsStore
    /**
     * Owner user id from the session proof. It stays 0 until onCreate reads the proof, and
     * hasValidSession treats 0 or less as no session.
     */
    var sessionId: Long = 0L
    private lateinit var sessionProof: SessionProof
    private lateinit var photoAdapter: PhotoAdapter
    val photos = mutableListOf<RemotePhoto>()
    /**
     * Pages currently submitted to the adapter. Each rebuild compares against this list so the
     * adapter is resubmitted only on change, and it is used to find which photo id is on screen.
     */
    private var displayedPhotos: List<ProfilePhotoPage> = emptyList()
    /**
     * photosSyncing marks a photo request in flight; photosStale marks one that onStop cancelled.
     */
    var photosSyncing = false
    private var photosStale = false
    /**
     * Outstanding settings requests. onResume sets it to 2 when it starts the sollatix and stealth
     * requests together, and onStop resets it to 0 when cancelling either.
     */
    var settingsRequestCount = 0
    private var settingsStale = false
    /**
     * userRequested blocks a second current-user request while one is outstanding; userStale
     * records that onStop cancelled it.
     */
    var userRequested = false
    private var userStale = false
    var user: AuthUser? = null
    private val pageChangeListener = PageCallbackDispatcher(this, 2)
    /**
     * One slot per request. begin() hands out a token that the result handler is built with,
     * attach() pairs the returned call with that token, and onStop calls cancel().
     */
    val photoRequest = ApiRequestSlot()
    val sollatixSettingsRequest = ApiRequestSlot()
    val stealthSettingsRequest = ApiRequestSlot()
    val userRequest = ApiRequestSlot()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = getColor(R.color.qinghuan_canvas)
        EdgeToEdgeHelper.setEdgeToEdge(window, false)
        val decorViewHelper = KeyboardController(window.decorView)
        // Picks the insets controller by API level: 30 and up, 26 to 29, else the legacy one.
        val insetsController: WindowInsetsControllerImpl = when {
            Build.VERSION.SDK_INT >= 30 -> Api30WindowInsetsController(window, decorViewHelper)
            Build.VERSION.SDK_INT >= 26 -> Api26WindowInsetsController(window, decorViewHelper)
            else -> LegacyWindowInsetsController(window, decorViewHelper)
        }
        insetsController.setLightStatusBars(false)
        insetsController.setLightNavigationBars(true)
        binding = ProfileBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)
        // These margins and the bottom padding are captured once from the inflated layout and
        // handed to the insets listener as its base values.
        val baseTop = (binding.backButton.layoutParams as FrameLayout.LayoutParams).topMargin
        val baseRight = (binding.moreButton.layoutParams as FrameLayout.LayoutParams).topMargin
        val baseBottom = binding.contentLayout.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.rootFrame, InsetsPaddingListener(this, baseBottom, baseTop, baseRight))
        // Requests an insets pass right away so the listener runs for the first layout.
        ViewCompat.requestApplyInsets(binding.rootFrame)
        photoAdapter = PhotoAdapter(CallbackDispatcher(this, 7))
        binding.photoPager.adapter = photoAdapter
        // Keeps one page on each side of the current one built. pageChangeListener is registered
        // next and removed again in onDestroy.
        binding.photoPager.offscreenPageLimit = 1
        binding.photoPager.registerOnPageChangeCallback(pageChangeListener)
        profileStore = RemoteProfileStore(this)
        socialStore = SocialSettingsStore(this)
        // Without a session proof the activity finishes before user data is loaded or any click
        // listener is set. hasValidSession then also fails, since sessionProof stays unassigned.
        val initialSessionProof = sessionValidator.getSessionProof()
        if (initialSessionProof == null) {
            finish()
            return
        }
        sessionProof = initialSessionProof
        sessionId = sessionProof.ownerUserId
        // Starts from the stored session's user, or null. bindProfile treats null as no VIP, shows
        // "—" for the ID and shows city visibility as pending.
        user = sessionStore.loadSession()?.user
        binding.backButton.setOnClickListener(MyProfileClickListener(this, 1))
        binding.callButton.setOnClickListener(MyProfileClickListener(this, 2))
        binding.messageButton.setOnClickListener(MyProfileClickListener(this, 3))
        binding.moreButton.setOnClickListener(MyProfileClickListener(this, 0))
    }

    override fun onDestroy() {
        binding.photoPager.unregisterOnPageChangeCallback(pageChangeListener)
        super.onDestroy()
    }

    /**
     * The session check runs before any binding, and each request block below rechecks the session
     * before it starts.
     */
    override fun onResume() {
        super.onResume()
        if (!hasValidSession()) {
            finish()
            return
        }
        if (!::binding.isInitialized) return
        // First draw from local data, before any request is started.
        bindProfile()
        // The combined condition holds exactly when no photo request is in flight. bindProfile
        // runs again after photosSyncing is set, so with no photos yet the pager description
        // switches to the syncing text.
        if ((photosStale || !photosSyncing) && !photosSyncing) {
            if (hasValidSession()) {
                photosStale = false
                photosSyncing = true
                bindProfile()
                val token = photoRequest.begin()
                photoRequest.attach(token, apiClient.photos(page = 1, pageSize = 9, callback = MyProfileResultHandler(this, token, 1)))
            }
        }
        // With DEFAULT_PAGE being 0, this passes only when the count is 0 or below. A count of 2
        // from an earlier start keeps the pair from being sent twice.
        if ((settingsStale || settingsRequestCount == DEFAULT_PAGE) && settingsRequestCount <= 0) {
            if (hasValidSession()) {
                settingsStale = false
                settingsRequestCount = 2
                val sollatixToken = sollatixSettingsRequest.begin()
                sollatixSettingsRequest.attach(sollatixToken, apiClient.sollatixSettings(MyProfileResultHandler(this, sollatixToken, 2)))
                val stealthToken = stealthSettingsRequest.begin()
                stealthSettingsRequest.attach(stealthToken, apiClient.stealthSettings(MyProfileResultHandler(this, stealthToken, 3)))
            }
        }
        // Same pattern as photos: the condition reduces to !userRequested, so at most one
        // current-user request is started at a time.
        if ((userStale || !userRequested) && !userRequested) {
            if (hasValidSession()) {
                userStale = false
                userRequested = true
                val token = userRequest.begin()
                userRequest.attach(token, apiClient.currentUser(MyProfileResultHandler(this, token, DEFAULT_PAGE)))
            }
        }
    }

    /**
     * Checks sessionId first, then that sessionProof was ever assigned, so the validator is only
     * asked about a proof that exists. This keeps onResume from reading an uninitialized property
     * when onCreate stopped early.
     */
    fun hasValidSession(): Boolean {
        return sessionId > 0L && ::sessionProof.isInitialized && sessionValidator.isProofValid(sessionProof)
    }

    override fun onStop() {
        // Requests cancelled here are marked stale so onResume starts them again
        if (photoRequest.cancel()) {
            photosSyncing = false
            photosStale = true
        }
        if (userRequest.cancel()) {
            userRequested = false
            userStale = true
        }
        // `or` evaluates both sides, so both settings requests are always cancelled even when the
        // first reports true; `||` would skip the second.
        if (sollatixSettingsRequest.cancel() or stealthSettingsRequest.cancel()) {
            settingsRequestCount = 0
            settingsStale = true
        }
        super.onStop()
    }

    /**
     * Rebuilds the whole screen from profileStore, socialStore, the cached user and the photos
     * list. It can run more than once per resume, so every view it touches is set on each path and
     * the facts rows are cleared before being re-added.
     */
    fun bindProfile() {
        val item = profileStore.loadProfile()
        val displayName = item.name.ifBlank { "昵称未设置" }
        // Approved photos, one per id; falls back to the avatar when there are none
        val pages = photos.filter { it.reviewStatus == "approved" }.distinctBy { it.id }.sortedWith(PhotoOrderComparator()).map { ProfilePhotoPage(R.drawable.remote_photo_placeholder, it.id, it.imageUrl, it.createdAt.toString()) }.ifEmpty {
            val fallback = AvatarUrls.withoutDefaultAvatar(user?.avatar)
            listOf(ProfilePhotoPage(AvatarResolver.resolveAvatar(R.drawable.remote_photo_placeholder, user?.gender), null, fallback, ""))
        }
        val currentItem = binding.photoPager.currentItem
        val selectedPhotoId = displayedPhotos.getOrNull(currentItem)?.photoId
        // Keeps the same photo selected across rebuilds. If pages [A,B,C] showed B at index 1 and
        // the new list is [B,C], nextIndex becomes 0. If B is gone, it falls back to DEFAULT_PAGE,
        // 0.
        val nextIndex = pages.map { it.photoId }.indexOf(selectedPhotoId).takeIf { it >= 0 } ?: DEFAULT_PAGE
        // The adapter and position are reset only when the page list differs by equals, so a plain
        // redraw leaves the swipe position alone.
        if (pages != displayedPhotos) {
            displayedPhotos = pages
            photoAdapter.submit(displayName, pages)
            binding.photoPager.setCurrentItem(nextIndex, false)
        }
        binding.photoPager.isUserInputEnabled = pages.size > 1
        // currentItem is capped at the last index, so a position beyond a shrunken list never
        // reaches the indicator.
        updatePhotoIndicator(binding.photoPager.currentItem.coerceAtMost(pages.lastIndex))
        val userAge = ProfileFormatter.ageOf(item.birthday)
        binding.nameView.text = displayName
        val avatarUrl = AvatarUrls.withoutDefaultAvatar(user?.avatar)
        // The avatar load passes the stored avatar_revision preference as a string, or 0 when it
        // is absent, along with the gender-based placeholder.
        ImageLoader.loadRemoteImage(this, binding.avatar, avatarUrl, AvatarResolver.resolveAvatar(R.drawable.remote_photo_placeholder, user?.gender), "avatar", sessionStore.prefs.getLong("avatar_revision", 0L).toString())
        val isVip = user?.vip == true
        binding.vipBadge.visibility = if (isVip) View.VISIBLE else View.GONE
        if (isVip) {
            binding.vipBadge.text = "VIP"
            binding.vipBadge.setTextColor(Color.parseColor("#F8D889"))
            binding.vipBadge.setTypeface(binding.vipBadge.typeface, Typeface.BOLD)
            binding.vipBadge.textSize = 10f
            binding.vipBadge.gravity = android.view.Gravity.CENTER
            binding.vipBadge.setBackgroundResource(R.drawable.vip_badge_black_gold)
            binding.vipBadge.contentDescription = "VIP会员标识"
        }
        // Status has three outcomes: pending until stealth state is synced, otherwise stealth or
        // online. The color and background below are chosen by comparing against the online label.
        val state = socialStore.stateStore.loadState()
        val status = when {
            !state.stealthSynced -> "unknown"
            state.stealth -> "stealth"
            else -> "online"
        }
        val publicStatusText = when (status) {
            "online" -> "● 在线"
            "stealth" -> "◌ 隐身"
            else -> "在线状态待同步"
        }
        // Missing or non-positive ids show "—".
        val userId = user?.id?.takeIf { it > 0 }?.toString() ?: "—"
        binding.personId.text = "清欢号：$userId"
        binding.onlineStatus.text = publicStatusText
        binding.onlineStatus.setTextColor(Color.parseColor(if (publicStatusText == "● 在线") "#348D72" else "#817883"))
        binding.onlineStatus.setBackgroundResource(if (publicStatusText == "● 在线") R.drawable.encounter_status_online else R.drawable.encounter_status_offline)
        binding.ageStatus.text = userAge?.let { StringFormatter.formatWithUnit(it.toInt(), "岁") } ?: "年龄未知"
        styleBadge(binding.realPersonBadge, user?.realPersonStatus == "approved", "真人认证")
        styleBadge(binding.realNameBadge, user?.realNameStatus == "approved", "实名认证")
        binding.personId.contentDescription = "我的清欢号是 $userId，$publicStatusText"
        val hometownSummary = ProfileFormatter.formatCity(item.hometown)
        // hideCity true yields an empty string, which the facts filter drops, so no hometown
        // appears. Null means visibility is not yet known.
        val publicCitySummary = when (user?.hideCity) {
            true -> ""
            false -> hometownSummary
            null -> "可见范围待同步"
        }
        binding.bio.text = "个性签名：" + item.bio.ifBlank { "还没有填写个人介绍。" }
        // Each fact is kept only when non-blank, and the hometown is also dropped when it equals
        // the unset-region text. Height and weight drop a trailing ".0", so "170.0" becomes "170
        // cm" while "170.5" stays "170.5 cm".
        val facts = listOfNotNull(
            publicCitySummary.takeIf { it.isNotBlank() && it != "未设置地区" }?.let { "家乡" to it },
            item.height.trim().takeIf { it.isNotBlank() }?.let { "身高" to "${it.removeSuffix(".0")} cm" },
            item.weight.trim().takeIf { it.isNotBlank() }?.let { "体重" to "${it.removeSuffix(".0")} kg" },
            item.education.trim().takeIf { it.isNotBlank() }?.let { "学历" to it },
            item.job.trim().takeIf { it.isNotBlank() }?.let { "职业" to it },
            item.emotion.trim().takeIf { it.isNotBlank() }?.let { "情感" to it },
        )
        binding.factsContainer.removeAllViews()
        binding.factsContainer.visibility = if (facts.isEmpty()) View.GONE else View.VISIBLE
        // Facts are laid out two per row. Each cell has width 0 and weight 1 so a pair splits the
        // row evenly, and only the second cell (index above 0) gets a start margin.
        facts.chunked(2).forEach { pair ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                pair.forEachIndexed { index, item ->
                    addView(TextView(this@MyProfileActivity).apply {
                        text = "${item.first}  ${item.second}"
                        gravity = android.view.Gravity.CENTER_VERTICAL
                        setPadding(dpToPx(12), 0, dpToPx(12), 0)
                        setTextColor(Color.parseColor("#5F5662"))
                        setBackgroundResource(R.drawable.profile_quick_background)
                        textSize = 12f
                        maxLines = 1
                    }, LinearLayout.LayoutParams(DEFAULT_PAGE, dpToPx(40), 1f).apply { if (index > DEFAULT_PAGE) marginStart = dpToPx(8) })
                }
                // A lone last fact gets an empty weighted spacer, so with 3 facts the third stays
                // half width instead of filling its row.
                if (pair.size == 1) addView(View(this@MyProfileActivity), LinearLayout.LayoutParams(DEFAULT_PAGE, dpToPx(40), 1f).apply { marginStart = dpToPx(8) })
            }
            // childCount is read before this row is added, so the first row gets no top margin and
            // each later row gets 8dp.
            binding.factsContainer.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(40)).apply { if (binding.factsContainer.childCount > DEFAULT_PAGE) topMargin = dpToPx(8) })
        }
        // On the user's own page, tags and follow are hidden, and the call and message buttons
        // become edit-profile and album-management actions.
        binding.tagsContainer.visibility = View.GONE
        binding.callIcon.visibility = View.GONE
        binding.callLabel.text = "✎ 编辑资料"
        binding.callButton.contentDescription = "编辑我的个人资料"
        binding.followButton.visibility = View.GONE
        binding.followButton.isEnabled = false
        binding.messageIcon.visibility = View.GONE
        binding.messageLabel.text = "相册管理"
        binding.messageButton.contentDescription = "管理我的主页相册"
        binding.moreButton.contentDescription = "管理我的公开主页"
    }

    /**
     * The text is the same either way; only the background and color switch between approved and
     * not approved.
     */
    private fun styleBadge(view: TextView, active: Boolean, text: String) {
        view.text = text
        view.setBackgroundResource(if (active) R.drawable.message_read_background else R.drawable.encounter_status_offline)
        view.setTextColor(Color.parseColor(if (active) "#3978C9" else "#A49CA6"))
    }

    /**
     * Shows "n / total" only when there is more than one page. The page is clamped for the
     * counter, so page 5 with 3 pages reads "3 / 3". The description picks, in order: multi-page
     * position, syncing with no photos, the avatar page (null photo id), or a single photo.
     */
    fun updatePhotoIndicator(page: Int) {
        val pageCount = displayedPhotos.size
        val indicator = if (pageCount > 1) "${page.coerceIn(0, pageCount - 1) + 1} / $pageCount" else ""
        binding.photoCounter.text = indicator
        binding.photoCounter.visibility = if (indicator.isBlank()) View.GONE else View.VISIBLE
        binding.photoPager.contentDescription = when {
            displayedPhotos.size > 1 -> "我的照片，第 ${page + 1} 张，共 ${displayedPhotos.size} 张，可左右滑动查看"
            photosSyncing && photos.isEmpty() -> "我的个人主页照片，正在同步相册"
            displayedPhotos.firstOrNull()?.photoId == null -> "我的头像，相册暂无已审核照片"
            else -> "我的主页照片，点击管理相册"
        }
    }

    /**
     * Truncates toward zero: at density 2.75, 12dp gives 33px.
     */
    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Also used as a plain 0 for layout widths, index checks and the current-user request's
        // handler.
        const val DEFAULT_PAGE = 0
    }
}

/*
 * Shows one person's profile, identified by the "person_id" intent extra, and reloads it in
 * stages. onCreate draws a cached copy from PersonCache at once, then starts the album request and
 * the profile request, each tracked by its own ApiRequestSlot. bindProfile rebuilds the whole
 * screen from a HomePerson, the PersonDetails that PersonCache holds for it and the current photos
 * list, so it is called again whenever any of them changes. onStop cancels requests still in
 * flight and marks them pending, onResume reissues only those, and onDestroy cancels both and
 * detaches the pager callback.
 */
package com.obdavio.qinghuan.people

import sollatix.SollatixPersonLoader
import sollatix.PersonCache
import sollatix.PersonDetails
import sollatix.PhotoAdapter
import sollatix.PhotoOrderComparator
import sollatix.ProfileActionListener
import sollatix.ProfileInsetsListener
import sollatix.ProfileMenuClickListener
import sollatix.ProfilePhotoPage
import sollatix.ProfileResultCallback
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthSessionStore
import app.feed.ChatClickListener
import app.feed.HomePerson
import app.feed.ImageLoader
import app.profile.InterestTags
import app.ui.binding.ProfileBinding
import callbacks.PageCallbackDispatcher
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemotePhoto
import formatting.AmountFormatter
import app.coroutine.ReferenceAdapter as MergedFunctionReference
import widgets.ViewFinder

class UserProfileActivity : AppCompatActivity() {
    lateinit var binding: ProfileBinding
    lateinit var personId: String
    lateinit var photoAdapter: PhotoAdapter
    var profile: HomePerson? = null
    var online: Boolean = false
    /**
     * Delegates to online, so both names read and write one value; bindFollowButton disables the
     * follow button while it is true.
     */
    var isTogglingFollow: Boolean by this::online

    /**
     * Raw album entries read by bindProfile, which filters and sorts them before they become pager
     * pages.
     */
    val photos = ArrayList<RemotePhoto>()
    /**
     * The pages last submitted to the adapter; bindProfile compares new pages against it, and
     * updatePhotoIndicator counts it.
     */
    var photoItems: List<ProfilePhotoPage> = emptyList()
    val apiClient by lazy { QinghuanApiClient(this) }
    /**
     * Read by updatePhotoIndicator to pick the pager's description; loadPhotos clears it on each
     * new attempt.
     */
    var syncError = ""
    /**
     * True while an album request is running; loadPhotos returns early while it is set, and onStop
     * clears it when it cancels that request.
     */
    var avatarSyncing = false
    /**
     * Both pending flags are set only by onStop and consumed by onResume through loadProfile and
     * loadPhotos.
     */
    var profileLoadPending = false
    var photosLoadPending = false
    internal val profileRequestSlot = ApiRequestSlot()
    internal val photosRequestSlot = ApiRequestSlot()
    val photoPageChangeCallback = PageCallbackDispatcher(this, 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // System bar colors and icon appearance.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = getColor(R.color.qinghuan_canvas)
        // With decor fitting off the content draws under the system bars, so the insets listener
        // below has to supply the spacing.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = true
        binding = ProfileBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)
        // These margins and padding are read once from the freshly inflated layout, before any
        // insets arrive, and are handed to the listener constructed below.
        val backMargin = (binding.backButton.layoutParams as FrameLayout.LayoutParams).topMargin
        val menuMargin = (binding.moreButton.layoutParams as FrameLayout.LayoutParams).topMargin
        val actionBottomMargin = (binding.actionsLayout.layoutParams as FrameLayout.LayoutParams).bottomMargin
        val contentBottomPadding = binding.contentLayout.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(
            binding.rootFrame,
            ProfileInsetsListener(this, contentBottomPadding, backMargin, menuMargin, actionBottomMargin)
        )
        // Asks for an insets pass now, so the listener runs for the first layout.
        ViewCompat.requestApplyInsets(binding.rootFrame)

        // The adapter is given a reference bound to this activity's openPhoto method, which takes
        // a ProfilePhotoPage.
        photoAdapter = PhotoAdapter(
            MergedFunctionReference(
                1,
                this,
                UserProfileActivity::class.java,
                "openPhoto",
                "openPhoto(Lcom/obdavio/qinghuan/people/ProfilePhotoPage;)V",
                0,
                13
            )
        )
        binding.photoPager.adapter = photoAdapter
        // Keeps one neighbouring page on each side attached.
        binding.photoPager.offscreenPageLimit = 1
        binding.photoPager.registerOnPageChangeCallback(photoPageChangeCallback)
        binding.backButton.setOnClickListener(ProfileMenuClickListener(this, 0))

        // A missing extra becomes empty, so both cases end in finish(); binding is already set by
        // then, which onDestroy relies on.
        personId = intent.getStringExtra("person_id").orEmpty()
        if (personId.isBlank()) {
            finish()
            return
        }
        // Binding the cached person first fills the screen before either request returns.
        profile = PersonCache.getPerson(personId)
        profile?.let(::bindProfile)
        // loadPhotos also rebinds the cached profile, so the pager description shows the syncing
        // state straight away.
        loadPhotos()
        loadProfile()
    }

    /**
     * Unlike loadPhotos there is no in-flight guard; begin() starts a fresh slot request whose id
     * goes to the callback.
     */
    fun loadProfile() {
        profileLoadPending = false
        profileRequestSlot.begin().let { requestId ->
            SollatixPersonLoader.fetchPerson(this, personId, ProfileResultCallback(this, requestId, 1))
        }
    }

    fun loadPhotos() {
        // Prevents a second album request while one runs; onStop resets the flag after cancelling,
        // so a later retry can pass.
        if (avatarSyncing) return
        photosLoadPending = false
        avatarSyncing = true
        syncError = ""
        // Rebinding here lets updatePhotoIndicator see avatarSyncing as true and the cleared
        // error.
        profile?.let(::bindProfile)
        photosRequestSlot.begin().let { requestId ->
            photosRequestSlot.attach(
                requestId,
                (apiClient as QinghuanApiClient).photos(
                    personId,
                    1,
                    9,
                    ProfileResultCallback(this, requestId, 0)
                )
            )
        }
    }

    /**
     * Can run many times on one screen, so every container is emptied before it is refilled, and
     * click listeners are replaced with ones holding this person.
     */
    fun bindProfile(person: HomePerson) {
        val details = PersonCache.profileOf(person)
        val isOnline = person.online
        val displayName = person.displayName
        val interests = details.interests

        // Approved photos only, each id once.
        val seenIds = LinkedHashSet<String>()
        // Example: photos [a approved, a approved, b pending, c approved] gives [a, c], because
        // the set refuses the second a and b fails the status check.
        val approvedPhotos = ArrayList<RemotePhoto>()
        for (photo in photos) {
            if (photo.reviewStatus == "approved" && seenIds.add(photo.id)) {
                approvedPhotos.add(photo)
            }
        }
        val sortedPhotos = approvedPhotos.sortedWith(PhotoOrderComparator())
        // With no approved photo the pager still gets one page, built from the person's own image,
        // with a null photo id.
        val pages: List<ProfilePhotoPage> = if (sortedPhotos.isEmpty()) {
            listOf(ProfilePhotoPage(person.imageRes, null, person.imageUrl, ""))
        } else {
            sortedPhotos.map { photo ->
                ProfilePhotoPage(
                    R.drawable.remote_photo_placeholder,
                    photo.id,
                    photo.imageUrl,
                    photo.createdAt.toString()
                )
            }
        }
        // Keep the currently shown photo selected after the list changes.
        val currentPhotoId = photoItems.getOrNull(binding.photoPager.currentItem)?.photoId
        val pageIds = pages.map { it.photoId }
        val targetIndex = if (pageIds.isNotEmpty()) {
            pageIds.indexOf(currentPhotoId).takeIf { it >= 0 } ?: 0
        } else {
            0
        }
        // When the new pages equal the current ones, the adapter and the pager position are left
        // untouched.
        if (pages != photoItems) {
            photoItems = pages
            photoAdapter.submitPhotos(displayName, pages)
            binding.photoPager.setCurrentItem(targetIndex, false)
        }
        // Swiping is allowed only with two or more pages.
        binding.photoPager.isUserInputEnabled = pages.size > 1
        // Clamps the position when the list got shorter, e.g. index 3 with two pages becomes 1.
        updatePhotoIndicator(binding.photoPager.currentItem.coerceAtMost(pages.lastIndex))

        binding.nameView.text = displayName
        ViewFinder.bindGenderBadge(binding.personGenderBadge, person.gender)
        ImageLoader.loadRemoteImage(this, binding.personAvatar, person.imageUrl, person.imageRes)
        // person.vip wins when set; details.vip is used only when it is null, and the badge shows
        // only for an explicit true.
        val isVerifiedVip = person.vip ?: details.vip
        binding.personVipBadge.visibility = if (isVerifiedVip == true) View.VISIBLE else View.GONE
        if (isVerifiedVip == true) {
            binding.personVipBadge.text = "VIP"
            binding.personVipBadge.setTextColor(Color.parseColor("#F8D889"))
            binding.personVipBadge.setTypeface(binding.personVipBadge.typeface, android.graphics.Typeface.BOLD)
            binding.personVipBadge.textSize = 10f
            binding.personVipBadge.gravity = Gravity.CENTER
            binding.personVipBadge.setBackgroundResource(R.drawable.vip_badge_black_gold)
            binding.personVipBadge.contentDescription = "VIP会员标识"
        }
        val idText = person.personId.ifBlank { "—" }
        binding.personId.text = "清欢号：$idText"
        val idStatus = if (isOnline) "在线" else "离线"
        binding.onlineStatus.text = idStatus
        binding.onlineStatus.setBackgroundResource(if (isOnline) R.drawable.encounter_status_online else R.drawable.encounter_status_offline)
        binding.onlineStatus.setTextColor(Color.parseColor(if (isOnline) "#348D72" else "#817883"))
        // An age of zero or below shows the unknown-age text.
        binding.ageStatus.text = if (person.age > 0) "${person.age}岁" else "年龄未知"
        applyBadge(
            view = binding.personRealPersonBadge,
            passed = details.realPersonVerified,
            label = "真人认证"
        )
        applyBadge(
            view = binding.personRealNameBadge,
            passed = details.realNameVerified,
            label = "实名认证"
        )
        binding.personId.contentDescription = "${displayName}的清欢号是 $idText，$idStatus"
        binding.bio.text = "个性签名：" + person.bio.ifBlank { "还没有填写个人介绍。" }
        // Falls back to the cache's subtitle when the details have no hometown.
        val hometown = details.hometown.ifBlank { PersonCache.buildSubtitle(person) }
        val facts = listOf(
            "家乡" to AmountFormatter.factValue(hometown),
            "身高" to AmountFormatter.factValueWithUnit(details.height, "cm"),
            "体重" to AmountFormatter.factValueWithUnit(details.weight, "kg"),
            "学历" to AmountFormatter.factValue(details.education),
            "职业" to AmountFormatter.factValue(details.job),
            "情感" to AmountFormatter.factValue(details.emotion)
        )
        binding.factsContainer.removeAllViews()
        binding.factsContainer.visibility = View.VISIBLE
        // Six facts chunked by two give three rows, each cell taking equal weight.
        facts.chunked(2).forEach { row ->
            binding.factsContainer.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                row.forEachIndexed { index, (label, value) ->
                    addView(TextView(context).apply {
                        text = "$label  $value"
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(dpToPx(12), 0, dpToPx(12), 0)
                        setTextColor(Color.parseColor("#5F5662"))
                        setBackgroundResource(R.drawable.profile_quick_background)
                        textSize = 12f
                        maxLines = 1
                        contentDescription = "$label，$value"
                    }, LinearLayout.LayoutParams(0, dpToPx(40), 1f).apply {
                        if (index > 0) marginStart = dpToPx(8)
                    })
                }
                // A lone item gets an empty weighted spacer so it keeps half the row's width.
                if (row.size == 1) {
                    addView(View(context), LinearLayout.LayoutParams(0, dpToPx(40), 1f).apply {
                        marginStart = dpToPx(8)
                    })
                }
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(40)
            ).apply {
                // The params are built before addView runs, so the first row sees zero children
                // and gets no top margin.
                if (binding.factsContainer.childCount > 0) topMargin = dpToPx(8)
            })
        }
        // Missing counts are dropped; with both missing the line is hidden.
        val socialText = listOfNotNull(
            details.followCount?.let { value -> "$value 关注" },
            details.fansCount?.let { value -> "$value 粉丝" }
        )
        binding.socialView.visibility = if (socialText.isEmpty()) View.GONE else View.VISIBLE
        binding.socialView.text = socialText.joinToString("  ·  ")
        binding.tagsContainer.removeAllViews()
        binding.tagsContainer.orientation = LinearLayout.VERTICAL
        val labels = mutableListOf<String>()
        // Tags that are also interest keys are skipped because each interest is added below with
        // its own label.
        labels += details.tags.filterNot(interests::contains)
        labels += interests.map { "${InterestTags.labelFor(it)}兴趣" }
        // At most six distinct labels, so the chunks of three below make no more than two rows.
        labels.distinct().take(6).also { tags ->
            binding.tagsContainer.visibility = if (tags.isEmpty()) View.GONE else View.VISIBLE
            if (tags.isNotEmpty()) {
                binding.tagsContainer.addView(TextView(this).apply {
                    text = "兴趣标签"
                    textSize = 13f
                    setTextColor(Color.parseColor("#817883"))
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    gravity = Gravity.CENTER_VERTICAL
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(34)
                ))
            }
            tags.chunked(3).forEachIndexed { rowIndex, rowTags ->
                binding.tagsContainer.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    rowTags.forEachIndexed { columnIndex, tag ->
                        addView(TextView(context).apply {
                            text = "#$tag"
                            gravity = Gravity.CENTER
                            // Colours alternate by row plus column, giving a checkerboard: (0,0)
                            // and (1,1) share one colour, (0,1) and (1,0) the other.
                            setTextColor(
                                Color.parseColor(
                                    if ((rowIndex + columnIndex) % 2 == 0) "#C12476" else "#3978C9"
                                )
                            )
                            setBackgroundResource(R.drawable.profile_quick_background)
                            textSize = 12f
                            maxLines = 1
                        }, LinearLayout.LayoutParams(0, dpToPx(38), 1f).apply {
                            // Only the first two columns get an end margin, keeping the third
                            // flush.
                            if (columnIndex < 2) marginEnd = dpToPx(7)
                        })
                    }
                    // Example: five tags give rows of three and two, and the second row gets one
                    // spacer so its cells keep the same width.
                    repeat(3 - rowTags.size) {
                        addView(View(context), LinearLayout.LayoutParams(0, dpToPx(38), 1f).apply {
                            marginEnd = dpToPx(7)
                        })
                    }
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(38)
                ).apply {
                    if (rowIndex > 0) topMargin = dpToPx(7)
                })
            }
        }
        binding.moreButton.setOnClickListener(
            ProfileMenuClickListener(this, 1)
        )
        binding.callButton.setOnClickListener(
            ProfileActionListener(this, person, 0)
        )
        binding.messageButton.setOnClickListener(
            ProfileActionListener(this, person, 1)
        )
        bindFollowButton(person, details)
    }

    /**
     * Same effect as bindFollowButton, under another name.
     */
    fun renderFollow(person: HomePerson, details: PersonDetails) = bindFollowButton(person, details)

    fun bindFollowButton(person: HomePerson, details: PersonDetails) {
        // With no stored session the id is null, never equal to the person's id, so the button is
        // shown.
        val currentUserId = AuthSessionStore(this).loadSession()?.user?.id?.toString()
        val viewingSelf = currentUserId == person.personId
        binding.followButton.visibility = if (viewingSelf) View.GONE else View.VISIBLE
        if (viewingSelf) return

        val followed = details.followed
        // A null followed value means the state is unknown and gets a neutral label; mutualFollow
        // counts only when followed is true.
        binding.followButton.text = when {
            followed == null -> "关注状态"
            followed && details.mutualFollow -> "互相关注"
            followed -> "已关注"
            else -> "+ 关注"
        }
        binding.followButton.contentDescription = "${binding.followButton.text}${person.displayName}"
        // Enabled only when the follow state is known and online, which is also isTogglingFollow,
        // is false.
        binding.followButton.isEnabled = followed != null && !online
        binding.followButton.alpha = if (binding.followButton.isEnabled) 1f else 0.55f
        binding.followButton.setTextColor(
            Color.parseColor(if (followed == false) "#D92F79" else "#817883")
        )
        // The listener gets the followed value as it was at bind time, so a changed state needs
        // another bind.
        binding.followButton.setOnClickListener(
            ChatClickListener(followed, this, person, 3)
        )
    }

    /**
     * Example: four pages and position 5 clamp to 3, showing "4 / 4"; with one page or none the
     * counter is hidden.
     */
    fun updatePhotoIndicator(position: Int) {
        val photoCount = photoItems.size
        val label = if (photoCount > 1) {
            val safePosition = position.coerceIn(0, photoCount - 1)
            "${safePosition + 1} / $photoCount"
        } else {
            ""
        }
        binding.photoCounter.text = label
        binding.photoCounter.visibility = if (label.isBlank()) View.GONE else View.VISIBLE
        // Without a loaded profile the pager description is left as it was.
        val name = profile?.displayName ?: return
        // Checked in order: several pages first, then syncing, then an error, then a single real
        // photo, else the avatar-only text.
        binding.photoPager.contentDescription = when {
            photoItems.size > 1 -> "${name}的照片，第 ${position + 1} 张，共 ${photoItems.size} 张，可左右滑动查看"
            avatarSyncing -> "${name}的头像，正在同步相册"
            syncError.isNotBlank() -> "${name}的头像，相册同步失败，点击重试"
            photoItems.firstOrNull()?.photoId != null -> "${name}的照片，点击全屏查看"
            else -> "${name}的头像，暂无公开相册照片"
        }
    }

    override fun onDestroy() {
        // The callback was registered in onCreate before the blank-id check, so it is removed on
        // every path.
        binding.photoPager.unregisterOnPageChangeCallback(photoPageChangeCallback)
        profileRequestSlot.cancel()
        photosRequestSlot.cancel()
        super.onDestroy()
    }

    /**
     * 中文说明：不常驻常亮资料请求，离开再返回时由一轮新请求覆盖详情与相册。
     */
    override fun onResume() {
        super.onResume()
        // Only requests that onStop actually cancelled are reissued.
        if (profileLoadPending) {
            loadProfile()
        }
        if (photosLoadPending) {
            loadPhotos()
        }
    }

    override fun onStop() {
        // cancel() returning true marks a request that was still open when the screen stopped.
        if (profileRequestSlot.cancel()) {
            profileLoadPending = true
        }
        if (photosRequestSlot.cancel()) {
            // Cleared so the loadPhotos guard does not block the retry in onResume.
            avatarSyncing = false
            photosLoadPending = true
        }
        super.onStop()
    }

    /**
     * Truncates toward zero; at density 2.75, 12 gives 33.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /** The loaded person's avatar, the photo pager's fallback page. */
    val avatarUrl: String get() = profile?.imageUrl.orEmpty()

    /** Shows the avatar full screen; a tap closes it. */
    fun showAvatar() {
        val dialog = android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // The image view fills the dialog, and tapping it dismisses the dialog.
        val view = android.widget.ImageView(this).apply { scaleType = android.widget.ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.BLACK); setOnClickListener { dialog.dismiss() } }
        // With no profile the URL is empty and the resource id falls back to 0.
        ImageLoader.loadRemoteImage(this, view, avatarUrl, profile?.imageRes ?: 0)
        dialog.setContentView(view)
        dialog.show()
    }

    companion object {
        const val DEFAULT_MODE = 0

        /**
         * Always shows the label and changes only its style and spoken status, so a failed check
         * still displays a greyed badge.
         */
        @JvmStatic
        fun applyBadge(view: TextView, passed: Boolean, label: String) {
            view.text = label
            view.setBackgroundResource(
                if (passed) R.drawable.message_read_background else R.drawable.encounter_status_offline
            )
            view.setTextColor(Color.parseColor(if (passed) "#3978C9" else "#A49CA6"))
            view.contentDescription = "$label，${if (passed) "已通过" else "未通过"}"
        }
    }
}

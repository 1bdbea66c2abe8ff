/*
 * Shows one of three social lists (following, fans or visitors) as a scrolling column of cards
 * built in code, with the list chosen by the integer "mode" extra. loadEntries starts a paged
 * request and hands it a callback; that callback is guarded by a generation from requestSlot,
 * merges the page into entries and the paging fields, then calls renderList. renderList clears and
 * rebuilds every view from that state. Scrolling to the bottom asks for the next page while
 * currentPage is below pageCount. onStop cancels an in-flight request and records it in
 * pendingReset so onResume can reissue it, while a changed SharedCounter.counter forces a full
 * reload instead.
 */
package com.obdavio.qinghuan.social

import sollatix.PersonCache
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.assets.MembershipActivity
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteSocialEntry
import com.obdavio.qinghuan.network.RemoteSocialPage
import com.obdavio.qinghuan.network.page
import com.obdavio.qinghuan.network.pageCount
import com.obdavio.qinghuan.network.totalVisitors
import com.obdavio.qinghuan.network.visitorsUnlocked
import app.feed.ImageLoader
import app.feed.ProfileClickListener
import app.social.FollowClickListener
import app.social.ListMode
import app.social.SharedCounter
import app.social.SocialUserListProvider
import app.util3.AppUtils2
import databinding.ActivityBinding
import app.ui.widget.createCardLayout
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.createTitleDetailColumn
import app.ui.widget.setMarginsDp
import app.ui.widget.setMarginsDpDefault

class SocialUserListActivity : AppCompatActivity() {
    lateinit var binding: ActivityBinding
    /**
     * A missing extra reads as 0, the first declared value, and any index outside the enum falls
     * back to FOLLOWING; for example, mode 7 gives FOLLOWING.
     */
    val mode by lazy { ListMode.values().getOrElse(intent.getIntExtra("mode", 0)) { ListMode.FOLLOWING } }
    val apiClient by lazy { SocialUserListProvider(this, 1)() as QinghuanApiClient }
    /**
     * Holds every loaded page in order and is cleared only when a reset load succeeds, so the old
     * rows stay on screen until the new first page arrives.
     */
    val entries = mutableListOf<RemoteSocialEntry>()
    /**
     * Keeps loads from overlapping: loadEntries returns early while this is true. It is cleared by
     * the current request's callback, by a successful cancel in onStop, or by the forced reload in
     * onResume.
     */
    var loading = false
    var errorMessage = ""
    var currentPage = 1
    var pageCount = 1
    var totalVisitors = 0
    /**
     * Null means unknown, as during a reset visitors load; renderList treats anything but true as
     * locked.
     */
    var visitorsUnlocked: Boolean? = null
    /**
     * Once a visitors page has carried a total this stays true, even across resets, so the counter
     * keeps the last known number.
     */
    var countLoaded = false
    /**
     * Tells whether the in-flight load is a reset; onStop copies it into pendingReset when it
     * cancels that load.
     */
    var resetOnLoad = false
    /**
     * Null means there is nothing to resume; otherwise onResume reruns loadEntries with this reset
     * flag.
     */
    var pendingReset: Boolean? = null
    /**
     * Holds the shared counter value from creation or the last forced reload; a differing value in
     * onResume drops pending state and reloads from page 1.
     */
    var lastLoadedAt = SharedCounter.counter
    val requestSlot = ApiRequestSlot()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backButton.setOnClickListener { finish() }
        binding.hintView.visibility = View.GONE
        binding.titleView.text = mode.label
        binding.counter.apply {
            text = "—"
            visibility = View.VISIBLE
            isClickable = false
        }
        // This fires on every scroll change, and the loading guard in loadEntries keeps repeated
        // hits at the bottom from stacking page requests.
        binding.scrollView.setOnScrollChangeListener { view, _, _, _, _ ->
            if (!view.canScrollVertically(1) && currentPage < pageCount) {
                loadEntries(reset = false)
            }
        }

        // Draws the header and empty state at once; loadEntries renders again after setting its
        // flags.
        renderList()
        loadEntries(reset = true)
    }

    override fun onDestroy() {
        // Cancelling here stops the request, and the callback also ignores any result whose
        // generation is no longer current.
        requestSlot.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (!::binding.isInitialized) return
        if (lastLoadedAt != SharedCounter.counter) {
            lastLoadedAt = SharedCounter.counter
            pendingReset = null
            // The old request is cancelled and loading cleared, because otherwise the early return
            // in loadEntries would swallow this reset.
            requestSlot.cancel()
            loading = false
            loadEntries(reset = true)
        } else {
            // Reruns the load cancelled in onStop, keeping its reset flag.
            pendingReset?.let {
                pendingReset = null
                loadEntries(it)
            }
        }
    }

    override fun onStop() {
        // cancel reports whether a request was actually stopped, and only then is the interrupted
        // load remembered. A pending reset stays true even if the load cancelled later was only a
        // next page.
        if (requestSlot.cancel()) {
            loading = false
            pendingReset = pendingReset == true || resetOnLoad
        }
        super.onStop()
    }

    /**
     * The result is truncated toward zero; for example, 82 dp at density 2.75 gives 225 px.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun loadEntries(reset: Boolean) {
        if (loading) return
        loading = true
        resetOnLoad = reset
        // A reset clears paging and the error before the request but keeps entries, so the list
        // does not flash empty while waiting.
        if (reset) {
            currentPage = 1
            pageCount = 1
            errorMessage = ""
            if (mode == ListMode.VISITORS) {
                visitorsUnlocked = null
            }
        }
        renderList()
        // A next-page load asks for currentPage + 1, but currentPage is then set from the page
        // number the server returns, not from this value.
        val page = if (reset) 1 else currentPage + 1
        // Each begin yields a new generation. The callback drops results from an older one without
        // touching state, so a cancelled or replaced request cannot overwrite newer data.
        val generation = requestSlot.begin()
        val callback: (Result<RemoteSocialPage>) -> Unit = { result ->
            if (requestSlot.isCurrent(generation)) {
                loading = false
                result.onSuccess { payload ->
                    if (reset) entries.clear()
                    entries += payload.entries
                    currentPage = payload.page
                    pageCount = payload.pageCount
                    if (mode == ListMode.VISITORS) {
                        visitorsUnlocked = payload.visitorsUnlocked
                        // A page that carries no total leaves the previous count in place.
                        payload.totalVisitors?.let {
                            totalVisitors = it
                            countLoaded = true
                        }
                    }
                    errorMessage = ""
                }.onFailure {
                    // Entries are kept on failure, so the error text only appears when the list is
                    // empty.
                    errorMessage = it.message.orEmpty()
                }
                renderList()
            }
        }
        val call = when (mode) {
            ListMode.FOLLOWING -> apiClient.following(
                page = page,
                callback = callback,
            )

            ListMode.FANS -> apiClient.fans(
                page = page,
                callback = callback,
            )
            ListMode.VISITORS -> apiClient.visitors(
                page,
                100,
                callback,
            )
        }
        // attach ties the returned call to its generation so that a later cancel can stop it.
        requestSlot.attach(generation, call)
    }

    fun renderList() {
        val container = binding.container
        // formatCount gets null until a visitors total is known; in the other modes countLoaded
        // never turns true, so it always gets null.
        binding.counter.text = AppUtils2.formatCount(if (countLoaded) totalVisitors else null)
        // Every render rebuilds all views from the fields, so any change to state shows only after
        // renderList runs again.
        container.removeAllViews()
        if (mode == ListMode.VISITORS) {
            val summaryCard = createCardLayout(14, this)
            summaryCard.addView(createStyledTextViewDefault(
                this,
                if (!countLoaded) "正在同步访客记录"
                else "共有 ${AppUtils2.formatCount(totalVisitors)} 位用户访问过你",
                18f
            ))
            container.addView(summaryCard)
            container.addView(createTitleDetailColumn(
                this,
                "最近访客",
                ""
            ))
        }

        if (entries.isEmpty()) {
            // The checks run in order: loading, then error, then a per-mode empty message. For
            // example, a failed first page with the message "timeout" shows the failure line,
            // "timeout" and a retry hint.
            val text = when {
                loading -> "正在加载${mode.label}…"
                errorMessage.isNotBlank() -> "${mode.label}加载失败\n$errorMessage\n点击重试"
                mode == ListMode.FOLLOWING -> "还没有关注任何人"
                mode == ListMode.FANS -> "暂时还没有粉丝"
                else -> "暂时还没有访客"
            }
            container.addView(
                createStyledTextViewDefault(
                    this,
                    text,
                    14f,
                    "#817883",
                    gravity = Gravity.CENTER
                )
                    .apply {
                        minHeight = dpToPx(180)
                        setOnClickListener { if (!loading) loadEntries(reset = true) }
                        // The listener is always set, but only the error text accepts taps, and a
                        // retry is always a full reset.
                        isClickable = !loading && errorMessage.isNotBlank()
                        isFocusable = isClickable
                    })
        } else {
            entries.forEachIndexed { index, entry ->
                val position = index + 1
                val person = entry.person
                // Each person passes through PersonCache.cachePeople and the first result is used;
                // a null result marks a visible row as unavailable.
                val contact = person?.let { PersonCache.cachePeople(listOf(it)).firstOrNull() }
                // Visitors stay masked until the list is unlocked and the entry itself is not locked.
                val hidden = mode == ListMode.VISITORS && (visitorsUnlocked != true || entry.locked)
                val unavailable = !hidden && contact == null

                val row = createCardLayout(10, this)
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                row.minimumHeight = dpToPx(82)
                // Hidden rows stay tappable, and visible rows are tappable only when a cached
                // contact exists.
                row.isClickable = hidden || !unavailable
                row.isFocusable = row.isClickable
                row.setOnClickListener {
                    if (hidden) {
                        startActivity(Intent(this, MembershipActivity::class.java))
                    } else if (contact != null) {
                        startActivity(Intent(this, UserProfileActivity::class.java).putExtra("person_id", contact.id))
                    }
                }
                row.setOnClickListener(ProfileClickListener(hidden, this, row, contact))

                val avatar = ImageView(this)
                // A masked visitor shows the server's masked avatar dimmed when one is given. A
                // hidden row with no masked URL, or an unavailable row, falls back to the app
                // logo.
                if (hidden && entry.maskedAvatarUrl.isNotBlank()) {
                    ImageLoader.loadRemoteImage(this, avatar, entry.maskedAvatarUrl, R.drawable.remote_photo_placeholder)
                    avatar.alpha = 0.78f
                } else if (!hidden && !unavailable) {
                    if (contact != null) {
                        ImageLoader.loadRemoteImage(this, avatar, contact.imageUrl, contact.imageRes)
                    }
                } else {
                    avatar.setImageResource(R.drawable.qinghuan_app_logo)
                }
                avatar.scaleType = ImageView.ScaleType.CENTER_CROP
                avatar.setBackgroundResource(R.drawable.dynamic_avatar_circle)
                avatar.clipToOutline = true
                avatar.contentDescription = when {
                    hidden -> "访客头像已脱敏"
                    unavailable -> "用户已不可用"
                    else -> contact?.name.orEmpty() + "的头像"
                }
                row.addView(avatar, LinearLayout.LayoutParams(dpToPx(56), dpToPx(56)))

                val column = LinearLayout(this)
                column.orientation = LinearLayout.VERTICAL
                column.setPadding(dpToPx(11), 0, dpToPx(6), 0)

                val nameView = TextView(this)
                nameView.text = when {
                    hidden -> entry.maskedNickname.ifBlank { "****" }
                    unavailable -> "用户已不可用"
                    else -> {
                        // The age is appended only when positive; a contact aged 24 shows the
                        // name, two spaces and 24, while age 0 or a missing age shows the name
                        // alone.
                        val age = contact?.age ?: 0
                        if (contact != null && age > 0) "${contact.name}  $age" else contact?.name.orEmpty()
                    }
                }
                nameView.textSize = 15f
                nameView.setTextColor(Color.parseColor("#302832"))
                nameView.setTypeface(nameView.typeface, Typeface.BOLD)
                column.addView(nameView)

                val detailText = when {
                    hidden -> "年龄 ** · 地区 ** · 访问时间 **"
                    unavailable -> "该账号当前无法查看"
                    else -> {
                        val summary = contact?.let { PersonCache.buildSubtitle(it) }.orEmpty()
                        // Blank parts are dropped before joining. An empty subtitle with a time
                        // label gives just the time, and if both are empty the region-undisclosed
                        // text is shown.
                        listOf(summary, entry.timeLabel)
                            .filter { it.isNotBlank() }
                            .joinToString(" · ")
                            .ifBlank { "地区未公开" }
                    }
                }
                column.addView(createStyledTextViewDefault(this, detailText, 11f, "#817883"))

                val signatureText = when {
                    hidden -> "个性签名：******"
                    unavailable -> "列表刷新后会自动移除"
                    else -> contact?.bio.orEmpty().ifBlank { "暂无公开签名" }
                }
                val signatureView = createStyledTextViewDefault(this, signatureText, 11f, "#6E6570")
                signatureView.maxLines = 1
                column.addView(signatureView)
                row.addView(column, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                val actionView = createStyledTextViewDefault(this, "", 12f, gravity = Gravity.CENTER)
                // When the server omits followed, it counts as true in the following list and
                // false elsewhere.
                val followed = entry.followed ?: (mode == ListMode.FOLLOWING)
                val mutualFollow = entry.mutualFollow
                // unavailable and hidden never both hold. In FANS either flag reads as mutual,
                // while in FOLLOWING only mutualFollow changes the label.
                actionView.text = when {
                    unavailable -> "不可用"
                    hidden -> "开通VIP"
                    mode == ListMode.VISITORS -> "查看资料"
                    mode == ListMode.FANS && (mutualFollow || followed) -> "互相关注"
                    mode == ListMode.FANS -> "回关"
                    !mutualFollow -> "已关注"
                    else -> "互相关注"
                }
                actionView.setBackgroundResource(R.drawable.profile_quick_background)
                // Grey marks an existing follow outside the visitors list; every other case,
                // hidden rows included, uses the accent colour.
                actionView.setTextColor(
                    Color.parseColor(
                        if (!hidden && mode != ListMode.VISITORS && followed) "#817883" else "#D92F79"
                    )
                )
                // Hidden visitors are described by their 1-based position instead of a name, so
                // the third row reads as the third visitor.
                val actionTarget = if (hidden) "第${position}位访客" else person?.name.orEmpty()
                actionView.contentDescription = "${actionView.text}，$actionTarget"
                // This check uses the raw person rather than the cached contact; unavailable rows
                // are always disabled.
                actionView.isEnabled = !unavailable && (hidden || person != null)
                actionView.setOnClickListener {
                    if (hidden) {
                        startActivity(Intent(this, MembershipActivity::class.java))
                    } else if (person != null) {
                        startActivity(Intent(this, UserProfileActivity::class.java).putExtra("person_id", person.id))
                    }
                }
                // The first commit's follow handler: 回关 follows back in place.
                actionView.setOnClickListener(FollowClickListener(hidden, this, person, entry, actionView))
                row.addView(actionView, LinearLayout.LayoutParams(dpToPx(82), dpToPx(46)))
                setMarginsDpDefault(row, bottom = 8)
                container.addView(row)
            }
        }
        // The unlock button is added after the rows whenever the visitors list is not confirmed as
        // unlocked, including while that state is still unknown.
        if (mode == ListMode.VISITORS && visitorsUnlocked != true) {
            container.addView(createGreetButton(
                this,
                "♕  开通VIP解锁查看访客"
            ) {
                SocialUserListProvider(this, 2)()
            }.apply {
                setMarginsDp(this, 12, 16)
            })
        }
    }

    companion object {
        /**
         * Uses the person's id when it is not blank; otherwise it falls back to "locked:" plus the
         * entry id, so entries with no person or a blank id are still keyed by their entry id.
         */
        @JvmStatic
        fun entryKey(entry: RemoteSocialEntry): String =
            entry.person?.id?.takeIf { it.isNotBlank() } ?: "locked:${entry.id}"
    }
}

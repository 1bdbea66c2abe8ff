/*
 * Shows one category of the message center, picked by the launching intent: system notices in two
 * tabs, interaction messages, or close friends. Data comes from QinghuanApiClient, one page per
 * request. Each request gets a token from an ApiRequestSlot, and the same token goes to the
 * MessageLoadCallback or SafetyRecordLoadCallback built with this activity. updateHeader throws
 * away and rebuilds all content from the fields, so field changes appear only after it runs. The
 * flags syncing, inputLocked and safetyLoading stop requests from overlapping. onStop cancels the
 * slots and records an interrupted list load, which onResume repeats.
 */
package com.obdavio.qinghuan.messages

import app.feed.ChatClickListener
import app.feed.ClickDispatcher
import app.feed.ImageLoader
import app.feed.ScrollListener
import app.ui.widget.createCardLayout
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.setMarginsDp
import sollatix.PersonCache
import androidx.appcompat.app.AppCompatActivity
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteCenterMessage
import com.obdavio.qinghuan.network.RemoteCloseFriend
import com.obdavio.qinghuan.network.RemoteSafetyRecord
import databinding.ActivityBinding
import messages.inbox.MessageCategory
import messages.inbox.MessageCenterClickListener
import messages.inbox.MessageLoadCallback
import messages.inbox.SafetyRecordLoadCallback
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class MessageCenterActivity : AppCompatActivity() {
    lateinit var binding: ActivityBinding
    /**
     * Set when a list or friend request starts. While true, loadMessages returns at once, the
     * clear button and tabs are disabled, and a loading row is appended. In this file only onStop
     * sets it back to false.
     */
    var syncing = false
    /**
     * Blocks loadMessages and disables the clear button, the tabs and the message rows. In this
     * file it changes only through the sending property.
     */
    var inputLocked = false
    /** A read request is with the server; the same lock as [inputLocked]. */
    var sending: Boolean
        get() = inputLocked
        set(value) { inputLocked = value }
    /**
     * Shown in the header card once loaded, and it must be above zero for clearing to be enabled.
     * handleLoadError zeroes it, and pendingCount too, after a failed reset.
     */
    var totalCount = 0
    var pendingCount = 0
    /**
     * Cleared at the start of each reset load. While false, the header shows no count and the
     * empty view shows the waiting text.
     */
    var loaded = false
    /**
     * Guards loadSafetyRecords against a second concurrent request. onStop clears it along with
     * cancelling the request.
     */
    var safetyLoading = false
    var requestSeq = 0L
    /**
     * Whether the latest list load was a reset. onStop copies it into pendingRefresh so the
     * repeated load keeps the same kind.
     */
    var refreshing = true
    /**
     * null means nothing to repeat. Otherwise it holds the reset argument for the loadMessages
     * call made on the next resume.
     */
    var pendingRefresh: Boolean? = null

    val apiClient by lazy { QinghuanApiClient(this) }
    val messages = ArrayList<RemoteCenterMessage>()
    val safetyRecords = ArrayList<RemoteSafetyRecord>()
    val closeFriends = ArrayList<RemoteCloseFriend>()
    var currentCategory = MessageCategory.SYSTEM
    var currentTab = "review"
    /**
     * When non-blank, the empty view shows this error text and becomes a tap-to-retry target.
     */
    var loadError = ""
    /**
     * The page last shown. The next paging load asks for pageIndex + 1, and only a reset load
     * moves it back to 1 here.
     */
    var pageIndex = 1
    // The server's own total and last page of the list; totalCount may add local reply notices.
    var remoteTotal = 0
    var lastPage = 1
    var safetyPage = 1
    /**
     * begin hands out a token, and attach binds the started call to it. onStop treats a true
     * result from cancel as a request that was cut off.
     */
    internal val messageSlot = ApiRequestSlot()
    internal val safetySlot = ApiRequestSlot()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // valueOf throws on an unknown name, and runCatching turns that into SYSTEM. For example,
        // "LIKES" gives LIKES, while a missing extra or "foo" gives SYSTEM.
        currentCategory = runCatching {
            MessageCategory.valueOf(intent.getStringExtra("category") ?: "SYSTEM")
        }.getOrDefault(MessageCategory.SYSTEM)
        // Any tab other than exactly "review" or "notice", including none, becomes "review".
        currentTab = intent.getStringExtra("tab")?.takeIf { it == "review" || it == "notice" } ?: "review"
        binding.backButton.setOnClickListener { finish() }
        binding.titleView.text = "\u6e05\u6b22\u6d88\u606f\u4e2d\u5fc3"
        binding.subtitleView.text = categoryTitle(currentCategory)
        binding.clearButton.apply {
            text = "\u6e05\u7a7a"
            // The friends list has nothing to clear, so the button is removed there.
            visibility = if (currentCategory == MessageCategory.FRIENDS) View.GONE else View.VISIBLE
            setOnClickListener(MessageCenterClickListener(this@MessageCenterActivity, 2))
        }
        binding.scrollView.setOnScrollChangeListener(ScrollListener(this, 2))
        // Draws the not-yet-loaded state first. loadMessages redraws once syncing is set.
        updateHeader()
        loadMessages(true)
        // Safety records belong only to the system notice tab. loadSafetyRecords repeats this
        // check anyway.
        if (currentCategory == MessageCategory.SYSTEM && currentTab == "notice") loadSafetyRecords(reset = true)
    }

    override fun onDestroy() {
        // Drops any outstanding request held by either slot before the activity goes away.
        messageSlot.cancel()
        safetySlot.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // With no pending repeat, onResume does nothing more.
        val shouldReload = pendingRefresh ?: return
        // Cleared before loading so that a later resume does not repeat the same request.
        pendingRefresh = null
        loadMessages(shouldReload)
    }

    override fun onStop() {
        // An interrupted message request is repeated on the next resume
        if (messageSlot.cancel()) {
            // Must be cleared here, or the guard in loadMessages would refuse the repeat on
            // resume.
            syncing = false
            // A pending true is never downgraded. Example: stopping during a page-2 load
            // (refreshing false) with nothing pending stores false, and onResume calls
            // loadMessages(false) for that page again.
            pendingRefresh = pendingRefresh == true || refreshing
        }
        // Safety requests are not queued for repeat. Clearing safetyLoading only lets a later
        // loadSafetyRecords start.
        safetySlot.cancel()
        safetyLoading = false
        super.onStop()
    }

    fun loadMessages(reset: Boolean) {
        // One list request at a time. Calls made while busy or locked are dropped, not queued.
        if (syncing || inputLocked) return
        syncing = true
        refreshing = reset
        // A reset clears the error and loaded state and rewinds paging before the header redraw,
        // so the redraw shows the syncing text.
        if (reset) {
            loadError = ""
            pageIndex = 1
            safetyPage = 1
            loaded = false
        }
        updateHeader()
        // Example: with pageIndex 2, a reset asks for page 1 and a paging call asks for page 3.
        // pageIndex itself is not advanced here.
        val targetPage = if (reset) 1 else pageIndex + 1
        // The token is taken before the call starts, and the callback gets the same token as the
        // slot.
        val token = messageSlot.begin()
        if (currentCategory == MessageCategory.FRIENDS) {
            // Friends use a separate endpoint. The last callback argument is 0 here and 1 for
            // center messages.
            messageSlot.attach(token, apiClient.closeFriends(targetPage, onResult = MessageLoadCallback(this, token, reset, 0)))
        } else {
            // INTERACTION and LIKES both send category 1. The tab is sent only for SYSTEM and is
            // null otherwise.
            messageSlot.attach(
                token,
                apiClient.centerMessages(
                    category = if (currentCategory == MessageCategory.SYSTEM) 0 else 1,
                    tab = currentTab.takeIf { currentCategory == MessageCategory.SYSTEM },
                    page = targetPage,
                    onResult = MessageLoadCallback(this, token, reset, 1)
                )
            )
        }
    }

    fun loadSafetyRecords(reset: Boolean) {
        // Only the system notice tab loads safety records, and never while one request is still
        // running.
        if (currentCategory != MessageCategory.SYSTEM || currentTab != "notice" || safetyLoading) return
        safetyLoading = true
        if (reset) {
            // Safety entries also live in messages under category "safety", so a reset removes
            // them from both lists.
            safetyRecords.clear()
            messages.removeAll { it.category == "safety" }
        }
        // The sequence number lets the callback ignore outdated responses
        requestSeq += 1
        val sequence = requestSeq
        val token = safetySlot.begin()
        // The arguments are fixed, so every request, reset or not, asks for the same range.
        safetySlot.attach(token, apiClient.safetyRecords(1, 50, SafetyRecordLoadCallback(this, token, sequence)))
    }

    fun handleLoadError(error: ApiResult.Failure, reset: Boolean) {
        // A failed reset empties the lists and leaves the message in loadError, which the empty
        // view shows with a retry. A failed paging load keeps the list and only shows a toast.
        // Nothing is redrawn here.
        if (reset) {
            messages.clear()
            closeFriends.clear()
            totalCount = 0
            pendingCount = 0
            loaded = false
            loadError = error.error.userMessage
        } else {
            Toast.makeText(this, error.error.userMessage, Toast.LENGTH_LONG).show()
        }
    }

    fun updateHeader() {
        // Example: loaded, totalCount 3, idle gives enabled at full opacity. Starting a sync
        // disables it at 0.45.
        binding.clearButton.isEnabled = loaded && totalCount > 0 && !syncing && !inputLocked
        binding.clearButton.alpha = if (binding.clearButton.isEnabled) 1f else 0.45f
        // Every call rebuilds all content from the current fields, so its cost grows with the list
        // length.
        binding.contentContainer.removeAllViews()
        when (currentCategory) {
            MessageCategory.SYSTEM -> {
                // The count appears only after a load has completed.
                val titleText = if (loaded) "${if (currentTab == "review") "\u5ba1\u6838\u7ed3\u679c" else "\u5b98\u65b9\u901a\u77e5"} \u00b7 $totalCount \u6761" else "\u8d26\u53f7\u4e0e\u793e\u533a\u901a\u77e5"
                binding.contentContainer.addView(createStatCard("\u6e05\u6b22\u5b89\u5168\u4e0e\u901a\u77e5", titleText))
                val tabs = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, 12.dpToPx(), 0, 12.dpToPx())
                }
                listOf("review" to "\u5ba1\u6838\u7ed3\u679c", "notice" to "\u5b98\u65b9\u901a\u77e5").forEach { (tab, label) ->
                    tabs.addView(
                        TextView(this).apply {
                            text = label
                            gravity = Gravity.CENTER
                            textSize = 14f
                            setTextColor(getColor(if (tab == currentTab) R.color.qinghuan_pink else R.color.qinghuan_muted))
                            setBackgroundResource(if (tab == currentTab) R.drawable.home_tab_active_background else android.R.color.transparent)
                            setOnClickListener(ClickDispatcher(tab, this@MessageCenterActivity, 6))
                            // The current tab is never clickable, and no tab is clickable during a
                            // sync or lock, so switching cannot start a second request.
                            isEnabled = tab != currentTab && !syncing && !inputLocked
                            isClickable = isEnabled
                            isFocusable = isEnabled
                        },
                        LinearLayout.LayoutParams(0, 48.dpToPx(), 1f)
                    )
                }
                binding.contentContainer.addView(tabs)
                renderMessages()
            }
            MessageCategory.INTERACTION, MessageCategory.LIKES -> {
                val subtitle = if (loaded) "\u4e92\u52a8\u6d88\u606f \u00b7 $totalCount \u6761" else "\u4e92\u52a8\u6d88\u606f"
                binding.contentContainer.addView(createStatCard("\u65b0\u7684\u4e92\u52a8", subtitle))
                renderMessages()
            }
            MessageCategory.FRIENDS -> {
                val subtitle = if (loaded) "\u5bc6\u53cb\u5217\u8868 \u00b7 $totalCount \u4f4d" else "\u5bc6\u53cb\u5217\u8868"
                binding.contentContainer.addView(createStatCard("\u771f\u5b9e\u4eb2\u5bc6\u5173\u7cfb", subtitle))
                // An empty friend list shows only the empty view. The return also skips the
                // loading row.
                if (closeFriends.isEmpty()) {
                    binding.contentContainer.addView(createEmptyView("\u6682\u65e0\u5bc6\u53cb"))
                    return
                }
                closeFriends.forEach { friend ->
                    val person = PersonCache.cachePeople(listOf(friend.person)).single()
                    // A blank levelName falls back to "Lv" plus the level, so level 3 gives "Lv3".
                    val description = "\u4eb2\u5bc6\u5ea6 ${formatIntimacy(friend.intimacyValue)} \u00b7 ${friend.levelName.ifBlank { "Lv${friend.level}" }}"
                    val card = createCardLayout(12, this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        minimumHeight = 88.dpToPx()
                        isClickable = true
                        isFocusable = true
                        contentDescription = "${person.displayName}\uff0c\u5bc6\u53cb\uff0c$description"
                        setOnClickListener(ClickDispatcher(this@MessageCenterActivity, person, 5))
                    }
                    card.addView(ImageView(this).apply {
                        ImageLoader.loadRemoteImage(this@MessageCenterActivity, this, person.imageUrl, person.imageRes)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        clipToOutline = true
                        setBackgroundResource(R.drawable.dynamic_avatar_circle)
                        contentDescription = "${person.displayName}\u7684\u5934\u50cf"
                    }, LinearLayout.LayoutParams(54.dpToPx(), 54.dpToPx()))
                    val copy = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(12.dpToPx(), 0, 0, 0)
                        addView(TextView(this@MessageCenterActivity).apply { text = "${person.displayName}  ${formatIntimacy(friend.intimacyValue)}\u2103"; setTextColor(Color.parseColor("#302832")); textSize = 15f; setTypeface(typeface, Typeface.BOLD) })
                        addView(TextView(this@MessageCenterActivity).apply { text = description; setTextColor(Color.parseColor("#817883")); textSize = 12f; maxLines = 1 })
                    }
                    copy.addView(TextView(this@MessageCenterActivity).apply {
                        // Blank parts are dropped so no stray separator appears. If both are
                        // blank, the line is empty.
                        text = listOf(friend.levelName, friend.timeLabel).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
                        setTextColor(Color.parseColor("#A198A3")); textSize = 10f
                    })
                    card.addView(copy, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    card.addView(TextView(this@MessageCenterActivity).apply {
                        text = "\u804a\u5929"; gravity = Gravity.CENTER; setTextColor(getColor(R.color.qinghuan_pink)); textSize = 12f; setTypeface(typeface, Typeface.BOLD)
                        setBackgroundResource(R.drawable.profile_quick_background)
                    }, LinearLayout.LayoutParams(64.dpToPx(), 48.dpToPx()))
                    card.setMarginsDp(bottomDp = 8)
                    binding.contentContainer.addView(card)
                }
                // Appended below the friends only while a request is running.
                if (syncing) binding.contentContainer.addView(createStyledTextViewDefault("\u6b63\u5728\u52a0\u8f7d\u66f4\u591a\u2026", 12f, "#817883", Gravity.CENTER).apply { minHeight = 56.dpToPx() })
            }
        }
    }

    companion object {
        /**
         * Whole values lose the fraction, and others keep one decimal in the default locale.
         * Example: 7.0 gives "7" and 12.5 gives "12.5".
         */
        @JvmStatic
        fun formatIntimacy(value: Double): String = if (value % 1.0 == 0.0) value.toInt().toString() else "%.1f".format(value)

        /**
         * INTERACTION and LIKES share one title. The when covers every category without an else.
         */
        @JvmStatic
        fun categoryTitle(category: MessageCategory) = when (category) {
            MessageCategory.SYSTEM -> "\u7cfb\u7edf\u6d88\u606f"
            MessageCategory.INTERACTION, MessageCategory.LIKES -> "\u4e92\u52a8\u6d88\u606f"
            MessageCategory.FRIENDS -> "\u5bc6\u53cb\u5217\u8868"
        }
    }

    fun renderMessages() {
        // The chosen text applies only after a completed, error-free load. createEmptyView
        // replaces it while syncing, after an error or before loading.
        if (messages.isEmpty()) {
            binding.contentContainer.addView(createEmptyView(when {
                currentCategory == MessageCategory.SYSTEM && currentTab == "review" -> "\u6682\u65e0\u5ba1\u6838\u7ed3\u679c"
                currentCategory == MessageCategory.SYSTEM -> "\u6682\u65e0\u5b98\u65b9\u901a\u77e5"
                else -> "\u6682\u65e0\u4e92\u52a8\u6d88\u606f"
            }))
            return
        }
        messages.forEach { item ->
            val row = if (currentCategory == MessageCategory.SYSTEM) {
                createCardLayout(12, this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = 92.dpToPx()
                    // Unread state is added to the accessibility text as well as shown as a dot in
                    // the title.
                    contentDescription = "${titleOf(item)}\uff0c${item.content}${if (!item.read) "\uff0c\u672a\u8bfb" else ""}"
                    setOnClickListener(ClickDispatcher(this@MessageCenterActivity, item, 4))
                    // Rows stop taking taps while input is locked.
                    isEnabled = !inputLocked
                    isClickable = isEnabled
                    isFocusable = isEnabled
                    addView(TextView(this@MessageCenterActivity).apply {
                        text = if (currentTab == "review") "\u5ba1\u6838" else "\u901a\u77e5"
                        gravity = Gravity.CENTER
                        setTextColor(getColor(R.color.qinghuan_pink))
                        textSize = 12f
                        setBackgroundResource(R.drawable.message_toggle_background)
                    }, LinearLayout.LayoutParams(50.dpToPx(), 44.dpToPx()))
                    addView(LinearLayout(this@MessageCenterActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(12.dpToPx(), 0, 0, 0)
                        addView(TextView(this@MessageCenterActivity).apply { text = "${titleOf(item)}${if (!item.read) "  \u25cf" else ""}"; setTextColor(Color.parseColor("#302832")); textSize = 15f; setTypeface(typeface, Typeface.BOLD) })
                        addView(TextView(this@MessageCenterActivity).apply { text = item.content.ifBlank { "\u7cfb\u7edf\u901a\u77e5" }; setTextColor(Color.parseColor("#817883")); textSize = 12f; maxLines = 2 })
                        addView(TextView(this@MessageCenterActivity).apply { text = item.timeLabel; setTextColor(Color.parseColor("#A198A3")); textSize = 10f })
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }
            } else {
                // Null when the message carries no person. Such rows show the app logo, a fixed
                // name, and stay disabled.
                val person = item.person?.let { PersonCache.cachePeople(listOf(it)).single() }
                createCardLayout(12, this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = 88.dpToPx()
                    // Blank content falls back to text chosen by whether sourceType is "photo".
                    contentDescription = "${person?.displayName ?: "\u7528\u6237\u5df2\u4e0d\u53ef\u7528"}\uff0c${item.content.ifBlank { if (item.sourceType == "photo") "\u8d5e\u4e86\u4f60\u7684\u7167\u7247" else "\u8d5e\u4e86\u4f60\u7684\u52a8\u6001" }}${if (!item.read) "\uff0c\u672a\u8bfb" else ""}"
                    setOnClickListener(ChatClickListener(this@MessageCenterActivity, person, item, 2))
                    // A row without a person cannot be opened.
                    isEnabled = person != null && !inputLocked
                    isClickable = isEnabled
                    isFocusable = isEnabled
                    addView(ImageView(this@MessageCenterActivity).apply {
                        if (person != null) ImageLoader.loadRemoteImage(this@MessageCenterActivity, this, person.imageUrl, person.imageRes) else setImageResource(R.drawable.qinghuan_app_logo)
                        scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true; setBackgroundResource(R.drawable.dynamic_avatar_circle)
                        contentDescription = person?.let { "${it.displayName}\u7684\u5934\u50cf" } ?: "\u7528\u6237\u5df2\u4e0d\u53ef\u7528"
                    }, LinearLayout.LayoutParams(54.dpToPx(), 54.dpToPx()))
                    addView(LinearLayout(this@MessageCenterActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(12.dpToPx(), 0, 10.dpToPx(), 0)
                        addView(TextView(this@MessageCenterActivity).apply { text = "${person?.displayName ?: "\u7528\u6237\u5df2\u4e0d\u53ef\u7528"}${if (!item.read) "  \u25cf" else ""}"; setTextColor(Color.parseColor("#302832")); textSize = 15f; setTypeface(typeface, Typeface.BOLD) })
                        addView(TextView(this@MessageCenterActivity).apply { text = item.content.ifBlank { if (item.sourceType == "photo") "\u8d5e\u4e86\u4f60\u7684\u7167\u7247" else "\u8d5e\u4e86\u4f60\u7684\u52a8\u6001" }; setTextColor(Color.parseColor("#817883")); textSize = 12f; maxLines = 1 })
                        addView(TextView(this@MessageCenterActivity).apply { text = item.timeLabel; setTextColor(Color.parseColor("#A198A3")); textSize = 10f })
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    // A non-blank sourceImage gives an image preview. Otherwise sourceContent is
                    // shown as text, with a fallback by sourceType.
                    val preview: View = if (item.sourceImage.isNotBlank()) ImageView(this@MessageCenterActivity).apply {
                        ImageLoader.loadRemoteImage(this@MessageCenterActivity, this, item.sourceImage, R.drawable.qinghuan_app_logo); scaleType = ImageView.ScaleType.CENTER_CROP
                        contentDescription = if (item.sourceType == "photo") "\u88ab\u70b9\u8d5e\u7684\u7167\u7247" else "\u88ab\u70b9\u8d5e\u7684\u52a8\u6001\u56fe\u7247"
                    } else createStyledTextViewDefault(item.sourceContent.ifBlank { if (item.sourceType == "photo") "\u7167\u7247" else "\u52a8\u6001" }, 11f, "#817883", Gravity.CENTER).apply {
                        setBackgroundResource(R.drawable.profile_quick_background); maxLines = 3
                    }
                    addView(preview, LinearLayout.LayoutParams(64.dpToPx(), 58.dpToPx()))
                }
            }
            row.setMarginsDp(bottomDp = 8)
            binding.contentContainer.addView(row)
        }
        // The loading row goes after the list, so it shows while the next page is being fetched.
        if (syncing) binding.contentContainer.addView(createStyledTextViewDefault("\u6b63\u5728\u52a0\u8f7d\u66f4\u591a\u2026", 12f, "#817883", Gravity.CENTER).apply { minHeight = 56.dpToPx() })
    }

    /**
     * A message whose category is "review" always gets the review title. Other messages follow the
     * current tab.
     */
    fun titleOf(message: RemoteCenterMessage) = when {
        message.category == "review" -> "\u5ba1\u6838\u7ed3\u679c\u901a\u77e5"
        currentTab == "review" -> "\u5ba1\u6838\u7ed3\u679c\u901a\u77e5"
        else -> "\u5b98\u65b9\u901a\u77e5"
    }

    fun createStatCard(title: String, value: String): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(16.dpToPx(), 14.dpToPx(), 16.dpToPx(), 14.dpToPx())
            setBackgroundResource(R.drawable.profile_quick_background)
            addView(TextView(this@MessageCenterActivity).apply {
                text = title
                setTextColor(getColor(R.color.qinghuan_pink))
                textSize = 11f
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(this@MessageCenterActivity).apply {
                text = value
                setTextColor(Color.parseColor("#302832"))
                textSize = 22f
                setTypeface(typeface, Typeface.BOLD)
            })
            val hint = ""
            if (hint.isNotBlank()) {
                addView(TextView(this@MessageCenterActivity).apply {
                    text = hint
                    setTextColor(Color.parseColor("#817883"))
                    textSize = 12f
                })
            }
        }
    }

    fun createEmptyView(text: String): TextView {
        // Priority is syncing, then error, then not loaded, then the caller's text. Example: an
        // error while idle shows the error and makes the view tappable.
        val emptyText = when {
            syncing -> "\u6b63\u5728\u540c\u6b65${categoryTitle(currentCategory)}\u2026"
            loadError.isNotBlank() -> "${categoryTitle(currentCategory)}\u52a0\u8f7d\u5931\u8d25\n$loadError\n\u70b9\u51fb\u91cd\u8bd5"
            !loaded -> "\u7b49\u5f85\u6e05\u6b22\u5e73\u53f0\u8fd4\u56de"
            else -> text
        }
        return createStyledTextViewDefault(emptyText, 14f, "#817883", Gravity.CENTER).apply {
            minHeight = 220.dpToPx()
            // Retry is offered only for an error while no request is running, since loadMessages
            // would ignore the tap during a sync.
            val retry = loadError.isNotBlank() && !syncing
            isClickable = retry
            isFocusable = retry
            if (retry) setOnClickListener { loadMessages(true) }
        }
    }

    /**
     * Truncates rather than rounds. Example: at density 2.75, 54 dp is 148.5, which gives 148 px.
     */
    fun Int.dpToPx(): Int = (this * resources.displayMetrics.density).toInt()
}

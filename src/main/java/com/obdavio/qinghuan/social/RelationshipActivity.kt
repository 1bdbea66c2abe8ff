/*
 * Shows the user's guard relationships in two tabs, fetched 20 at a time from QinghuanApiClient
 * and kept in an insertion-ordered map. loadPage sets the loading state, renders, and starts a
 * request through ApiRequestSlot. That request's handle, a fresh sequence id and the page number
 * go to RelationshipPageCallback. renderList rebuilds the whole content from the fields on every
 * call. Tab switches, onStop and onDestroy cancel the slot; onStop also remembers the interrupted
 * page so onResume can request it again. More pages load from a scroll to the bottom or from the
 * load-more button, both only while nothing is loading and currentPage is below totalPages.
 */
package com.obdavio.qinghuan.social

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteGuardRelationship
import databinding.ActivityBinding
import app.feed.ImageLoader
import app.social.RelationshipPageCallback
import app.util3.AppUtils2.Companion.formatCount
import sollatix.PersonCache
import app.ui.widget.createCardLayout
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.setMarginsDpDefault
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RelationshipActivity : AppCompatActivity() {

    /**
     * Cards are numbered in insertion order ("第 n 位"). The map is cleared only by a reset load, so
     * later pages add below the earlier ones.
     */
    val relationships = LinkedHashMap<String, RemoteGuardRelationship>()

    val apiClient by lazy { QinghuanApiClient(this) }

    /**
     * begin opens a request handle, attach binds it to the API call, and cancel returns a Boolean
     * that onStop uses to decide whether to remember the page.
     */
    val requestSlot = ApiRequestSlot()

    /**
     * Bumped by every loadPage, every tab switch and every onStop that cancels. Each requestId
     * handed to a callback is therefore different from all earlier ones.
     */
    var requestSeq  = 0

    var loading = false

    var showGuardingMe = true

    var errorMessage = ""

    /**
     * While false, the header shows formatCount(null) and the empty-state card is suppressed. An
     * empty map before the first response is not shown as "no relationships".
     */
    var countKnown  = false

    /**
     * The value 0 means no page has arrived. More pages exist only while currentPage is in 1 until
     * totalPages. For example, with currentPage 2 and totalPages 3, page 3 may be requested; at
     * page 3 nothing more is asked for.
     */
    var currentPage = 0

    var totalPages = 0

    var totalCount = 0

    /**
     * pageNumber and resetList hold the arguments of the last loadPage call. The retry card and
     * onStop use them to repeat exactly that request.
     */
    var pageNumber   = 1

    var resetList    = true

    /**
     * A non-null value means onStop cancelled a request that onResume should start again, using
     * pendingReset.
     */
    var pendingPage: Int?= null

    var pendingReset = true

    lateinit var binding: ActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root as LinearLayout)
        binding.backButton.setOnClickListener { finish() }
        binding.subtitle.apply {
            text = "亲密互动"
            visibility = View.VISIBLE
        }
        binding.title.text = "守护关系"
        binding.actionText.apply {
            text = "—"
            visibility = View.VISIBLE
            isClickable = false
            isFocusable = false
        }
        // Loads the next page once the list has been scrolled to its end.
        binding.scrollView.setOnScrollChangeListener { _, _, _, _, _ ->
            val scrollView = binding.scrollView
            val child = scrollView.getChildAt(0) ?: return@setOnScrollChangeListener
            // The bottom is reached when the visible bottom edge meets the child's height. For
            // example, with a child 2000 px tall and a view 800 px tall, this becomes true at
            // scrollY 1200.
            val reachedBottom = scrollView.scrollY + scrollView.height >= child.height
            if (reachedBottom && !loading && currentPage in 1 until totalPages) {
                loadPage(currentPage + 1, false)
            }
        }
        renderList()
        loadPage(1, true)
    }

    fun loadPage(page: Int, reset: Boolean) {
        // A call made while a request is in flight is dropped, including retries. switchTab and
        // onStop clear loading first so their follow-up loads get through.
        if (loading) return
        pendingPage = null
        pageNumber = page
        resetList = reset
        val requestId = ++requestSeq
        // A reset wipes the cards and page counters, so renderList shows the full-screen loading
        // card. A non-reset load keeps the cards and appends a "loading more" footer.
        if (reset) {
            relationships.clear()
            totalCount = 0
            currentPage = 0
            totalPages = 0
            countKnown = false
        }
        loading = true
        errorMessage = ""
        renderList()

        // The same handle from begin is attached to the API call and passed to the callback,
        // together with requestId and page.
        val request = requestSlot.begin()
        requestSlot.attach(
            request,
            apiClient.guardRelationships(
                showGuardingMe,
                page,
                20,
                RelationshipPageCallback(this, request, requestId, page)
            )
        )
    }

    fun switchTab(showMine: Boolean) {
        // Tapping the tab that is already selected does nothing, so the list is not reloaded.
        if (showGuardingMe == showMine) return
        // The cancel, the sequence bump and the cleared loading flag all come before loadPage;
        // otherwise the loading guard in loadPage would reject the new tab's first page.
        requestSlot.cancel()
        requestSeq++
        loading = false
        pendingPage = null
        showGuardingMe = showMine
        loadPage(1, true)
    }

    /**
     * Rebuilds everything from the current state: the header count, the intro card and the tabs.
     * Then comes either one status card for an empty list, or the cards followed by at most one
     * footer (error, loading or load-more).
     */
    fun renderList() {
        binding.actionText.text = formatCount(if (countKnown) totalCount else null)
        binding.content.removeAllViews()

        binding.content.addView(createCardLayout(14, this).apply {
            setBackgroundResource(R.drawable.profile_quick_background)
            addView(
                createStyledTextViewDefault(context, "♕  长期真实互动会沉淀为守护", 18f, "#403744", 0, 32)
            )
            addView(
                createStyledTextViewDefault(context, "守护天数、亲密度和等级会随双方互动更新。", 12f, "#6E6570", 0, 48)
            )
        })

        binding.content.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(
                    createTabButton("我守护", showGuardingMe) { switchTab(true) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                        marginStart = dpToPx(4)
                        marginEnd = dpToPx(4)
                    }
                )
                addView(
                    createTabButton("守护我", !showGuardingMe) { switchTab(false) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                        marginStart = dpToPx(4)
                        marginEnd = dpToPx(4)
                    }
                )
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(54))
                .apply {
                    topMargin = dpToPx(14)
                    bottomMargin = dpToPx(12)
                }
        )

        // With no cards, the checks run in order: loading, then error, then a known-empty result.
        // Only the first match is shown.
        if (loading && relationships.isEmpty()) {
            binding.content.addView(
                createStatusCard(
                    title = "守护关系列表加载中",
                    detail = "正在从云间平台读取${if (showGuardingMe) "我守护的人" else "守护我的人"}。",
                    clickable = false
                )
            )
            return
        }

        if (errorMessage.isNotBlank() && relationships.isEmpty()) {
            binding.content.addView(
                createStatusCard(
                    title = "守护关系列表加载失败",
                    detail = "$errorMessage\n轻触此卡片重新同步。",
                    clickable = true
                )
            )
            return
        }

        if (countKnown && relationships.isEmpty()) {
            binding.content.addView(
                createStatusCard(
                    title = "暂无${if (showGuardingMe) "我守护的人" else "守护我的人"}",
                    detail = "达到平台守护条件后，真实关系会显示在这里。",
                    clickable = false
                )
            )
            return
        }

        // Each remote person is written into PersonCache while holding that object's lock. The
        // returned local record supplies the avatar, the name and the target for the chat and
        // status screens.
        relationships.values.forEachIndexed { index, remote ->
            val local = synchronized(PersonCache) {
                PersonCache.upsertPerson(remote.person.id, remote.person.nickname, remote.person.avatarUrl)
            }
            binding.content.addView(createCardLayout(14, this).apply {
                addView(
                    createStyledTextViewDefault(context, "第 ${index + 1} 位", 11f, "#D92F79", 0, 32)
                )
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        minimumHeight = dpToPx(70)
                        addView(
                            ImageView(context).apply {
                                ImageLoader.loadRemoteImage(
                                    this@RelationshipActivity,
                                    this,
                                    local.imageUrl,
                                    local.imageRes
                                )
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                setBackgroundResource(R.drawable.dynamic_avatar_circle)
                                clipToOutline = true
                                contentDescription = "${local.displayName}的头像"
                            },
                            LinearLayout.LayoutParams(dpToPx(56), dpToPx(56))
                        )
                        addView(
                            LinearLayout(context).apply {
                                orientation = LinearLayout.VERTICAL
                                setPadding(dpToPx(11), 0, 0, 0)
                                addView(
                                    TextView(context).apply {
                                        text = local.displayName
                                        textSize = 16f
                                        setTextColor(Color.parseColor("#302832"))
                                        setTypeface(typeface, Typeface.BOLD)
                                    }
                                )
                                addView(
                                    createStyledTextViewDefault(
                                        context,
                                        "守护 ${remote.guardedDays} 天 · 亲密度 ${intimacyFormat.format(remote.intimacyValue)}",
                                        11f,
                                        "#817883",
                                        0,
                                        48
                                    )
                                )
                                addView(
                                    createStyledTextViewDefault(
                                        context,
                                        "始于 ${dateFormat.format(Date(remote.createdAtSeconds * 1000))}",
                                        10f,
                                        "#9B929D",
                                        0,
                                        48
                                    )
                                )
                            },
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        )
                        // Tapping the avatar-and-name row opens GuardianStatusActivity for the
                        // cached local person.
                        setOnClickListener { startActivity(GuardianStatusActivity.Companion.newIntent(context, local)) }
                    }
                )
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(
                            LinearLayout(context).apply {
                                orientation = LinearLayout.VERTICAL
                                addView(
                                    createStyledTextViewDefault(context, "亲密等级", 10f, "#817883", 0, 48)
                                )
                                addView(
                                    createStyledTextViewDefault(
                                        context,
                                        "${remote.levelName} · Lv${remote.level}",
                                        18f,
                                        "#D92F79",
                                        0,
                                        32
                                    )
                                )
                            },
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        )
                        addView(
                            createGreetButton(this@RelationshipActivity, "去聊天") { dynamics.UserRepository.openResponseTarget(this@RelationshipActivity, local) },
                            LinearLayout.LayoutParams(dpToPx(112), dpToPx(50))
                        )
                    }
                )
                setMarginsDpDefault(this, 0, 10, 2)
            })
        }

        // When cards are already shown, a failure adds a retry footer below them and keeps the
        // loaded cards.
        if (errorMessage.isNotBlank()) {
            binding.content.addView(
                createStatusCard(
                    title = "后续守护关系加载失败",
                    detail = "$errorMessage\n轻触此卡片重试当前页。",
                    clickable = true
                )
            )
            return
        }

        if (loading) {
            binding.content.addView(
                createStatusCard(
                    title = "正在加载更多守护关系",
                    detail = "请稍候。",
                    clickable = false
                )
            )
            return
        }

        // The button appears only when no error or load is pending and a next page exists. It
        // requests currentPage + 1 without reset.
        if (currentPage in 1 until totalPages) {
            binding.content.addView(
                createGreetButton(this, "加载更多守护关系") { loadPage(currentPage + 1, false) }.apply {
                    setMarginsDpDefault(this, 4, 0, 4)
                }
            )
        }
    }

    /**
     * The selected tab differs in colour and background. Its content description gets "，已选中"
     * appended so the selection is also announced.
     */
    fun createTabButton(label: String, selected: Boolean, onClick: () -> Unit): TextView = TextView(this).apply {
        text = label
        textSize = 14f
        setTextColor(Color.parseColor(if (selected) "#D92F79" else "#817883"))
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        setBackgroundResource(
            if (selected) com.obdavio.qinghuan.R.drawable.profile_quick_background
            else com.obdavio.qinghuan.R.drawable.dynamic_more_background
        )
        contentDescription = "$label${if (selected) "，已选中" else ""}"
        setOnClickListener { onClick() }
    }

    fun createStatusCard(
        title: String,
        detail: String,
        clickable: Boolean
    ): LinearLayout = createCardLayout(14, this).apply {
        addView(
            createStyledTextViewDefault(context, title, 16f, null, 0, 40)
        )
        addView(
            createStyledTextViewDefault(context, detail, 12f, "#6E6570", 0, 48).apply {
                setPadding(0, dpToPx(6), 0, 0)
            }
        )
        // Only error cards are created clickable. Because the retry reuses pageNumber and
        // resetList, a failed first page reloads with a reset, while a failed later page is
        // fetched again and appended.
        isClickable = clickable
        isFocusable = clickable
        // Retries the request that failed.
        if (clickable) setOnClickListener { loadPage(pageNumber, resetList) }
        setMarginsDpDefault(this, 0, 10, 2)
    }

    /**
     * Truncates like the other dp conversions. For example, 54 dp at density 2.75 gives 148 px.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Replays a request that onStop cancelled, using the reset flag saved then. pendingPage is
     * cleared first, and loadPage clears it again.
     */
    override fun onResume() {
        super.onResume()
        pendingPage?.let { page ->
            val reset = pendingReset
            pendingPage = null
            loadPage(page, reset)
        }
    }

    override fun onStop() {
        // The page is remembered only when cancel returns true. The sequence bump and the cleared
        // loading flag let the replay in onResume pass the guard in loadPage.
        if (requestSlot.cancel()) {
            requestSeq++
            loading = false
            pendingPage = pageNumber
            pendingReset = resetList
        }
        super.onStop()
    }

    /**
     * Cancels without remembering anything, because the screen will not resume.
     */
    override fun onDestroy() {
        requestSlot.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Both formatters are shared by all instances through the companion.
         */
        @JvmField
        val intimacyFormat = DecimalFormat("0.#")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    }
}

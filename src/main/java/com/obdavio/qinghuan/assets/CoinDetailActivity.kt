/*
 * Shows a paged list of coin records fetched through a QinghuanApiClient, with loading, empty,
 * error and load-more states. loadPage resets state for the first page, marks loading, redraws,
 * then sends a request whose callback, guarded by a token from requestSlot, appends entries or
 * stores an error and redraws again. renderList rebuilds the whole content container on every call
 * from the shared fields logs, loading, errorMessage, loadedCount and totalCount. onStop cancels
 * an in-flight request and remembers its page so onResume can send it again, and onDestroy cancels
 * without retrying.
 */
package com.obdavio.qinghuan.assets

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.ui.widget.createCardLayout
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextView
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.dpToPx
import app.ui.widget.setMarginsDpDefault
import app.callback3.CoinDetailAction
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteAssetLog
import databinding.ActivityBinding
import format.AmountFormatter

class CoinDetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBinding
    /**
     * Created on first use, which is the loadPage call in onCreate; the value returned by
     * CoinDetailAction(this, 0)() is cast, so a return of any other type throws ClassCastException
     * there.
     */
    private val apiClient by lazy { CoinDetailAction(this, 0)() as QinghuanApiClient }
    val logs = mutableListOf<RemoteAssetLog>()
    val requestSlot = ApiRequestSlot()
    /**
     * Page of the latest request, kept so onStop can queue it for a retry.
     */
    private var page = DEFAULT_PAGE
    var loading = false
    /**
     * Set only by an onStop that cancelled a request, and cleared by the next onResume.
     */
    private var pendingPage: Int? = null
    var totalCount = 0
    var loadedCount = 0
    /**
     * Blank means no error, since every check on it uses isNotBlank.
     */
    var errorMessage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.back.setOnClickListener { finish() }
        binding.subtitle.text = "清欢平台资产记录"
        binding.title.text = "金币明细"
        // Draws the empty placeholder first; loadPage then sets loading and redraws with the
        // loading placeholder.
        renderList()
        loadPage(DEFAULT_PAGE)
    }

    override fun onDestroy() {
        requestSlot.cancel()
        super.onDestroy()
    }

    fun loadPage(targetPage: Int) {
        // Calls made while a request is running are dropped, so repeated taps cannot send
        // overlapping requests.
        if (loading) return
        page = targetPage
        loading = true
        errorMessage = ""
        // Only a first-page load starts the list over; later pages keep the old entries and
        // counts.
        if (targetPage == DEFAULT_PAGE) {
            logs.clear()
            loadedCount = 0
            totalCount = 0
        }
        // Redraws before sending, so the loading placeholder or the disabled "加载中…" button appears
        // at once.
        renderList()
        // The token is checked again in the callback, which drops the result when
        // requestSlot.complete(token) returns false.
        val token = requestSlot.begin()
        requestSlot.attach(
            token,
            apiClient.coinLogs(targetPage, PAGE_SIZE) { result ->
                if (!requestSlot.complete(token)) return@coinLogs
                // loading is cleared before renderList, so the load-more button comes back
                // enabled.
                loading = false
                when (result) {
                    is ApiResult.Success -> {
                        val document = result.value
                        // Paging uses the counts reported by the server (pages), not logs.size, so "load
                        // more" depends on loadedCount < totalCount.
                        totalCount = document.lastPage
                        // Example: after page 1 the server reports lastPage 3 and currentPage 1,
                        // so 1 < 3 and the load-more button is shown; after page 3 both are 3 and
                        // it disappears.
                        loadedCount = document.currentPage
                        // Entries are appended in the order the responses arrive, after those
                        // already shown.
                        logs += document.entries
                    }
                    is ApiResult.Failure -> errorMessage = result.error.userMessage
                }
                renderList()
            },
        )
    }

    fun renderList() {
        // Every call clears and rebuilds all views, so the screen always matches the current
        // fields.
        binding.content.removeAllViews()
        when {
            // Branches are checked in order: with no entries, loading wins over an error, and an
            // error wins over the empty message; once any entry exists the list is shown.
            loading && logs.isEmpty() -> showPlaceholder("正在同步金币明细…", "只读取清欢平台，不展示本地种子流水")
            errorMessage.isNotBlank() && logs.isEmpty() -> binding.content.addView(createErrorView())
            logs.isEmpty() -> showPlaceholder("暂无金币变动", "清欢平台当前没有可展示的金币记录")
            else -> addCoinListCard()
        }
    }

    private fun addCoinListCard() {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.dynamic_card_background)
            setPadding(
                dpToPx(10, this@CoinDetailActivity),
                dpToPx(10, this@CoinDetailActivity),
                dpToPx(10, this@CoinDetailActivity),
                dpToPx(10, this@CoinDetailActivity),
            )
        }
        // An amount of exactly zero gets the spending icon, colour and description, as only
        // amounts above zero count as income.
        logs.forEachIndexed { index, log ->
            val income = log.amount > 0
            card.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dpToPx(82, this@CoinDetailActivity)
                    addView(
                        createStyledTextView(
                            this@CoinDetailActivity,
                            if (income) "收" else "用",
                            15f,
                            if (income) "#16845B" else "#D92F79",
                            true,
                            Gravity.CENTER,
                        ).apply {
                            setBackgroundResource(
                                if (income) R.drawable.dynamic_more_background else R.drawable.profile_quick_background,
                            )
                            contentDescription = if (income) "金币收入" else "金币支出"
                        },
                        LinearLayout.LayoutParams(
                            dpToPx(44, this@CoinDetailActivity),
                            dpToPx(44, this@CoinDetailActivity),
                        ).apply { marginEnd = dpToPx(10, this@CoinDetailActivity) },
                    )
                    addView(
                        LinearLayout(this@CoinDetailActivity).apply {
                            orientation = LinearLayout.VERTICAL
                            // The memo is cut to two lines and the time to one, and a blank time
                            // shows "时间未知".
                            addView(createStyledTextViewDefault(this@CoinDetailActivity, log.memo, 14f, "#403744", 0, 32).apply { maxLines = 2 })
                            addView(createStyledTextViewDefault(this@CoinDetailActivity, log.timeLabel.ifBlank { "时间未知" }, 11f, "#817883", 0, 48).apply { maxLines = 1 })
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    // A plus sign is added only for positive amounts; other amounts show the
                    // formatter's text unchanged.
                    addView(
                        createStyledTextView(
                            this@CoinDetailActivity,
                            AmountFormatter.format(log.amount).let { text -> if (log.amount > 0) "+$text" else text },
                            16f,
                            if (income) "#16845B" else "#D92F79",
                            true,
                            Gravity.END or Gravity.CENTER_VERTICAL,
                        ),
                        LinearLayout.LayoutParams(
                            dpToPx(82, this@CoinDetailActivity),
                            dpToPx(48, this@CoinDetailActivity),
                        ),
                    )
                },
            )
            // Dividers go only between rows; the 54 dp start margin equals the 44 dp icon plus its
            // 10 dp end margin, so each line starts under the text column.
            if (index < logs.lastIndex) {
                card.addView(
                    View(this).apply { setBackgroundColor(Color.parseColor("#EEE8ED")) },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1,
                    ).apply { marginStart = dpToPx(54, this@CoinDetailActivity) },
                )
            }
        }
        binding.content.addView(card)
        when {
            // An error shown under the list takes the place of the "load more" button; retrying
            // then loads the next page (the first one while nothing is loaded).
            errorMessage.isNotBlank() -> binding.content.addView(
                createErrorView().apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = dpToPx(12, context)
                        bottomMargin = dpToPx(0, context)
                    }
                },
            )
            // While a later page loads, this branch still runs and shows the button disabled with
            // "加载中…" text.
            loadedCount < totalCount -> binding.content.addView(
                createGreetButton(
                    this,
                    if (loading) "加载中…" else "加载更多",
                    View.OnClickListener { CoinDetailAction(this, 1)() },
                ).apply {
                    isEnabled = !loading
                    setMarginsDpDefault(this, 14, 0, 4)
                },
            )
        }
    }

    /**
     * The message text is read from errorMessage when the card is built, and the card is rebuilt
     * on each renderList.
     */
    private fun createErrorView(): LinearLayout {
        val card = createCardLayout(14, this)
        card.addView(createStyledTextViewDefault(this, "金币明细加载失败", 16f, "#5C4E59", 0, 32))
        card.addView(createStyledTextViewDefault(this, errorMessage, 12f, "#817883", 0, 48))
        card.addView(
            createGreetButton(this, "重新加载", View.OnClickListener { CoinDetailAction(this, 2)() }).apply {
                setMarginsDpDefault(this, 12, 0, 4)
            },
        )
        return card
    }

    private fun showPlaceholder(title: String, subtitle: String) {
        val card = createCardLayout(14, this)
        card.gravity = Gravity.CENTER
        card.minimumHeight = dpToPx(150, this)
        card.addView(createStyledTextView(this, title, 16f, "#6E6570", true, Gravity.CENTER))
        card.addView(createStyledTextViewDefault(this, subtitle, 12f, "#9B929D", Gravity.CENTER, 16))
        binding.content.addView(card)
    }

    override fun onResume() {
        super.onResume()
        // pendingPage is cleared before loadPage, so a later onResume does not send the same page
        // again.
        pendingPage?.let { targetPage ->
            pendingPage = null
            loadPage(targetPage)
        }
    }

    override fun onStop() {
        // A request cut off here is sent again from onResume.
        if (requestSlot.cancel()) {
            // loading must be reset here, otherwise the loadPage call from onResume would return
            // at its guard and nothing would be sent.
            loading = false
            pendingPage = page
        }
        super.onStop()
    }

    companion object {
        const val DEFAULT_OFFSET = 0
        private const val DEFAULT_PAGE = 1
        /**
         * Passed with the page number on every coinLogs request.
         */
        private const val PAGE_SIZE = 20
    }
}

/*
 * Builds and drives the invite screen: a hero banner, the user's invite code with a QR code of the
 * share link, poster and share actions, and, for users whose session gender is female, reward
 * rules plus paged income and invitee lists and bind records. Each load method sets its loading
 * flag, records its reset choice, redraws, then takes a request id from its own ApiRequestSlot and
 * attaches the API call, whose result comes back through a handler built with this activity and
 * that id. render discards and rebuilds the whole content container from the fields each time it
 * runs. onStop cancels in-flight requests and records what to replay, and onResume replays them in
 * the same order.
 */
package com.obdavio.qinghuan.invite

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthSessionStore
import app.callback.AgreementSpan
import app.callback.ApiResultHandler
import app.callback.InvitationAction
import app.callback.InviteClickListener
import app.callback.InviteResultHandler
import app.databinding.ActivityInvitationBinding
import app.feed.ImageLoader
import app.qrcode.QrCodeRenderer
import app.ui.widget.createCardLayout
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextView
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.dpToPx
import app.ui.widget.setMarginsDpDefault
import app.util2.AppHelper
import app.util2.AppUtils
import app.util2.AppHelper.Companion.formatDigitsWithSpaces
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.InviteCountPage
import com.obdavio.qinghuan.network.InviteOverview
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteInviteIncome
import com.obdavio.qinghuan.network.RemoteInvitee
import java.util.Locale

class InvitationActivity : AppCompatActivity() {
    lateinit var binding: ActivityInvitationBinding
    /**
     * Both dependencies come from invoking an InvitationAction built with this activity and a
     * number, then casting the result; lazy defers that until first use, which for sessionStore is
     * the isFemale read while onCreate sets up the bind button.
     */
    val apiClient by lazy { InvitationAction(this, 8)() as QinghuanApiClient }
    val sessionStore by lazy { InvitationAction(this, 9)() as AuthSessionStore }
    /**
     * There is one slot per request kind, and each one is used by its load method (begin, then
     * attach) and by onStop and onDestroy (cancel).
     */
    val overviewSlot = ApiRequestSlot()
    val incomeSlot = ApiRequestSlot()
    val inviteCountSlot = ApiRequestSlot()
    val bindSlot = ApiRequestSlot()
    /**
     * The loading flags make each load method return at once while its request is in flight, so
     * any path that drops a request must clear the flag or that list could never load again.
     */
    var overviewLoading = false
    var bindLoading = false
    var bindError = ""
    val footerText = ""
    var overviewError = ""
    var overviewRefreshPending = false
    /**
     * Null means nothing to replay; a true or false value is the reset argument onResume passes to
     * the matching load method.
     */
    var pendingIncomeReset: Boolean? = null
    var pendingInviteeReset: Boolean? = null
    var pendingBindReset: Boolean? = null
    /**
     * These hold the reset argument of the latest request of each kind, for onStop to reuse if
     * that request is cancelled. The starting values match the first calls made from onCreate.
     */
    var incomeResetRequested = true
    var inviteeResetRequested = true
    var bindResetRequested = false

    var overview: InviteOverview? = null
    var incomeTabSelected = true

    /**
     * incomePage is the last page merged into incomes, and the next request asks for incomePage +
     * 1; render offers more while incomePage is below incomePageTotal.
     */
    var incomeLoading = false; var incomeEmpty = false
    var incomePage = 0; var incomePageTotal = 0; var incomeError = ""
    val incomes = ArrayList<RemoteInviteIncome>()
    var inviteCount: InviteCountPage? = null
    var inviteCountLoading = false; var inviteeEmpty = false
    /**
     * The invitee list follows the same paging rule, comparing inviteePage with inviteeTotal.
     */
    var inviteePage = 0; var inviteeTotal = 0; var inviteeError = ""
    val invitees = ArrayList<RemoteInvitee>()
    val spareList = ArrayList<Any>()

    /**
     * A missing session, user or gender gives null, which is not in the set, so the result is
     * false; a gender of " Female " trims and lowercases to "female" and gives true.
     */
    val isFemale: Boolean get() = sessionStore.loadSession()?.user?.gender?.trim()?.lowercase() in setOf("2", "female")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInvitationBinding.inflate(layoutInflater); setContentView(binding.root)
        binding.backButton.setOnClickListener { finish() }; binding.titleText.text = "清欢平台邀请"
        binding.inviteLabel.text = "邀请好友"
        binding.contentContainer.setPadding(dp(18), dp(18), dp(18), dp(34))
        // The bind button is shown only for female users.
        binding.bindButton.apply { text = "绑定"; visibility = if (isFemale) View.VISIBLE else View.GONE; setOnClickListener { loadBindRecords(true) } }
        // A view holds one click listener, so these replace the ones set for the back and bind
        // buttons above.
        binding.backButton.setOnClickListener(InviteClickListener(this, 1)); binding.bindButton.setOnClickListener(InviteClickListener(this, 2))
        // The first render draws the screen before any overview exists; loadOverview then redraws
        // it in its loading state.
        render(); loadOverview()
        // Every user gets the overview, but income, invitee and bind data are requested only for
        // female users, matching the sections render draws for them.
        if (!isFemale) return
        loadIncomes(true); loadInviteCount(true); loadBindRecords(false)
    }
    override fun onDestroy() {
        // All four slots are cancelled, and unlike onStop nothing is recorded for replay.
        overviewSlot.cancel(); incomeSlot.cancel(); inviteCountSlot.cancel(); bindSlot.cancel()
        super.onDestroy()
    }
    override fun onResume() {
        super.onResume()
        // The replays run in the same order as the first loads in onCreate, and each pending value
        // is cleared before its load call, so a request is replayed at most once per resume.
        if (overviewRefreshPending) { overviewRefreshPending = false; loadOverview() }
        pendingIncomeReset?.let { reset -> pendingIncomeReset = null; loadIncomes(reset) }
        pendingInviteeReset?.let { reset -> pendingInviteeReset = null; loadInviteCount(reset) }
        pendingBindReset?.let { reset -> pendingBindReset = null; loadBindRecords(reset) }
    }
    // Requests cancelled here are replayed from onResume.
    override fun onStop() {
        // A true result from cancel is taken to mean a request was dropped, so its loading flag is
        // cleared and a replay is queued; if cancel returns false, nothing is queued.
        if (overviewSlot.cancel()) {
            overviewLoading = false
            overviewRefreshPending = true
        }
        if (incomeSlot.cancel()) {
            incomeLoading = false
            // An earlier pending reset that was true stays true, so a reset is never lost to a
            // later page request. For example, with no earlier pending value and a cancelled
            // next-page request (incomeResetRequested false), false is stored and onResume loads
            // the next page.
            pendingIncomeReset = pendingIncomeReset == true || incomeResetRequested
        }
        if (inviteCountSlot.cancel()) {
            inviteCountLoading = false
            pendingInviteeReset = pendingInviteeReset == true || inviteeResetRequested
        }
        if (bindSlot.cancel()) {
            bindLoading = false
            pendingBindReset = pendingBindReset == true || bindResetRequested
        }
        super.onStop()
    }

    fun loadOverview() {
        // An overview request already in flight makes this a no-op rather than a second request.
        if (overviewLoading) return
        overviewRefreshPending = false
        overviewLoading = true
        overviewError = ""
        // The redraw happens before the request so the loading text appears at once, and any
        // earlier error row is gone because overviewError was just cleared.
        render()
        val requestId = overviewSlot.begin()
        // The same id returned by begin goes both to the result handler and to attach.
        overviewSlot.attach(requestId, apiClient.inviteOverview(InviteResultHandler(this, requestId, 2)))
    }
    fun loadIncomes(reset: Boolean) {
        if (incomeLoading) return
        incomeLoading = true
        incomeResetRequested = reset
        incomeError = ""
        // The page is worked out before the reset clears incomePage. With incomePage 3, a reset
        // asks for page 1 and a next-page request asks for page 4, each holding 20 items.
        val pageToLoad = if (reset) 1 else incomePage + 1
        // A reset empties the list and counters before the redraw, so the loading row appears in
        // place of stale rows.
        if (reset) {
            incomes.clear()
            incomeEmpty = false
            incomePage = 0
            incomePageTotal = 0
        }
        render()
        val requestId = incomeSlot.begin()
        incomeSlot.attach(requestId, apiClient.inviteEarnings(pageToLoad, 20, InviteResultHandler(this, requestId, 1)))
    }
    fun loadInviteCount(reset: Boolean) {
        if (inviteCountLoading) return
        inviteCountLoading = true
        inviteeResetRequested = reset
        inviteeError = ""
        val pageToLoad = if (reset) 1 else inviteePage + 1
        if (reset) {
            invitees.clear()
            // A reset also drops the count summary, so the stat cards show "—" until a new page
            // arrives.
            inviteCount = null
            inviteeEmpty = false
            inviteePage = 0
            inviteeTotal = 0
        }
        render()
        val requestId = inviteCountSlot.begin()
        inviteCountSlot.attach(requestId, apiClient.inviteCount(pageToLoad, 20, InviteResultHandler(this, requestId, 0)))
    }
    fun loadBindRecords(reset: Boolean) {
        if (bindLoading) return
        bindLoading = true
        bindResetRequested = reset
        bindError = ""
        // Bind records always request page 1 with size 100, and the reset flag goes to the handler
        // rather than choosing a page. This method does not redraw.
        val requestId = bindSlot.begin()
        bindSlot.attach(requestId, apiClient.bindRecords(1, 100, ApiResultHandler(this, requestId, reset, 0)))
    }

    fun render() {
        (binding.bindButton as TextView).apply { text = "绑定"; visibility = if (isFemale) View.VISIBLE else View.GONE; isEnabled = true; alpha = 1f }
        // Every child is removed and the whole screen is rebuilt from the fields, so every change
        // of state must be followed by a render call to appear.
        val c = binding.contentContainer as LinearLayout; c.removeAllViews()
        c.addView(FrameLayout(this).apply {
            setBackgroundResource(R.drawable.profile_quick_background); clipToOutline = true
            addView(ImageView(this@InvitationActivity).apply {
                setImageResource(R.drawable.invite_hero_bg_v1)
                scaleType = ImageView.ScaleType.CENTER_CROP; contentDescription = ""
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            addView(LinearLayout(this@InvitationActivity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(20), dp(24), dp(20), dp(24))
                addView(createStyledTextViewDefault(
                    this@InvitationActivity,
                    "邀请有礼",
                    16.25f,
                    "#B83270", 0, 32
                ))
                addView(createStyledTextViewDefault(
                    this@InvitationActivity,
                    "把真实的好缘分\n分享给朋友",
                    30.0f,
                    "#302832", 0, 32
                ).apply { setPadding(0, dp(7), 0, dp(5)) })
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(198)))

        // An overview error takes precedence over loading, and its retry stays disabled while a
        // reload runs. The loading row appears only while no overview has been received yet, so a
        // refresh keeps the old data on screen.
        if (overviewError.isNotBlank()) c.addView(buildStatusRow(
            "邀请数据加载失败\n$overviewError\n点击重新同步",
            !overviewLoading
        ) { reloadAll() }.apply { setMarginsDpDefault(12, 0, 4) })
        else if (overviewLoading && overview == null) c.addView(buildStatusRow("正在同步邀请规则与邀请码…", false, null).apply { setMarginsDpDefault(12, 0, 4) })

        c.addView(createCardLayout(14, this@InvitationActivity).apply {
            minimumHeight = dp(170); setBackgroundResource(R.drawable.settings_card_background); orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // A missing overview gives empty strings, so the code shows "—" and the copy button
            // stays disabled.
            val inviteCode = overview?.inviteCode.orEmpty(); val shareUrl = overview?.shareUrl.orEmpty()
            addView(LinearLayout(this@InvitationActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(createStyledTextViewDefault(
                    this@InvitationActivity,
                    "我的邀请码",
                    16.25f,
                    "#756B78", 0, 48
                ))
                addView(createStyledTextViewDefault(
                    this@InvitationActivity,
                    formatDigitsWithSpaces(inviteCode).ifBlank { "—" },
                    37.5f,
                    "#B83270", 0, 32
                ))
                addView(createStyledTextView(this@InvitationActivity, if (inviteCode.isNotBlank()) "复制邀请码" else "等待平台邀请码", 14.5f, if (inviteCode.isNotBlank()) "#B83270" else "#817883", true, Gravity.CENTER).apply {
                    minHeight = dp(44); setBackgroundResource(R.drawable.profile_quick_background)
                    // The copy action is wired only when there is a code, and clickability and
                    // focus follow the same test.
                    isClickable = inviteCode.isNotBlank(); isFocusable = inviteCode.isNotBlank()
                    if (isClickable) setOnClickListener(InviteClickListener(this@InvitationActivity, 0))
                }, LinearLayout.LayoutParams(dp(132), dp(44)).apply { topMargin = dp(8) })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(LinearLayout(this@InvitationActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                // The QR code needs both the code and the link. Its content is the string returned
                // by AppUtils.validateInviteUrl for them, rendered at 240 by QrCodeRenderer.
                if (inviteCode.isNotBlank() && shareUrl.isNotBlank()) {
                    addView(ImageView(this@InvitationActivity).apply {
                        setImageBitmap(QrCodeRenderer.create(240, AppUtils.validateInviteUrl(shareUrl, inviteCode)))
                        contentDescription = "清欢邀请页二维码，邀请码 ${formatDigitsWithSpaces(inviteCode)}"
                    }, LinearLayout.LayoutParams(dp(104), dp(104)))
                    addView(createStyledTextViewDefault(
                        this@InvitationActivity,
                        "扫码注册并下载清欢",
                        13.0f, "#837987", Gravity.CENTER, 16
                    ))
                } else {
                    // Without both values, the QR slot shows the syncing text while the overview
                    // loads, and the unavailable text otherwise.
                    addView(createStyledTextViewDefault(
                        this@InvitationActivity,
                        if (overviewLoading) "同步中…" else "邀请链接暂不可用",
                        13.0f, "#837987", Gravity.CENTER, 16
                    ).apply { minHeight = dp(120) })
                }
            }, LinearLayout.LayoutParams(dp(126), LinearLayout.LayoutParams.WRAP_CONTENT))
        }.apply { setMarginsDpDefault(12, 0, 4) })

        // Both action cards are enabled only under the same condition as the QR code, so
        // openPoster and shareInvitation are reached only with a usable overview.
        val canUseInvite = !overview?.inviteCode.isNullOrBlank() && !overview?.shareUrl.isNullOrBlank()
        c.addView(LinearLayout(this@InvitationActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(buildActionCard(R.drawable.ic_ph_image_gray, "#B83270", "生成邀请海报", if (canUseInvite) "扫码打开邀请页" else "等待邀请链接", canUseInvite) { openPoster() }, equalWeightParams())
            addView(buildActionCard(R.drawable.ic_ph_share_gray, "#2F69B8", "分享给好友", if (canUseInvite) "分享注册下载链接" else "等待邀请链接", canUseInvite) { shareInvitation() }, equalWeightParams())
        }.apply { setMarginsDpDefault(10, 0, 4) })
        // Non-female users get only the agreement line below the actions, with no rewards, tabs or
        // lists.
        if (!isFemale) { c.addView(buildAgreementText()); return }
        c.addView(createCardLayout(14, this@InvitationActivity).apply {
            orientation = LinearLayout.VERTICAL; minimumHeight = dp(100); setBackgroundResource(R.drawable.invitation_reward_background)
            val rewards = overview?.rewards ?: emptyList()
            if (rewards.isEmpty()) addView(
                createStyledTextViewDefault(
                    this@InvitationActivity,
                    when { overviewLoading -> "正在同步奖励规则…"; overviewError.isNotBlank() -> "奖励规则同步失败，不展示本地比例"; else -> "清欢平台当前没有有效邀请奖励规则" },
                    14.0f, "#756B78", Gravity.CENTER, 16
                ).apply { minHeight = dp(92) }
            ) else rewards.forEach {
                addView(LinearLayout(this@InvitationActivity).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(12))
                    addView(createStyledTextViewDefault(
                        this@InvitationActivity,
                        it.title,
                        16.0f,
                        "#B83270", 0, 32
                    ))
                    addView(createStyledTextViewDefault(
                        this@InvitationActivity,
                        it.description,
                        13.5f,
                        "#615665", 0, 48
                    ))
                })
            }
        }.apply { setMarginsDpDefault(10, 0, 4) })
        // The footer row is added only when footerText is not blank.
        if (footerText.isNotBlank()) c.addView(buildStatusRow(footerText, false, null).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(10, context); bottomMargin = dpToPx(0, context)
            }
        })

        c.addView(LinearLayout(this@InvitationActivity).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(dp(5), dp(5), dp(5), dp(5)); setBackgroundResource(R.drawable.invitation_tabs_background)
            // The tab clicks run InvitationAction with codes 0 and 1; the highlighted tab follows
            // incomeTabSelected.
            addView(buildTabTextView("收益明细", incomeTabSelected) { InvitationAction(this@InvitationActivity, 0)() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply { marginStart = dp(4); marginEnd = dp(4) })
            addView(buildTabTextView("邀请人数", !incomeTabSelected) { InvitationAction(this@InvitationActivity, 1)() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply { marginStart = dp(4); marginEnd = dp(4) })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)).apply { topMargin = dp(16); bottomMargin = dp(10) })

        if (incomeTabSelected) {
            // These states apply only while the list is empty, in this order: error, loading, then
            // confirmed empty. Once any rows exist, the list is drawn and a later failure shows
            // below it instead.
            if (incomeError.isNotBlank() && incomes.isEmpty()) c.addView(buildStatusRow("邀请收益加载失败\n$incomeError\n点击重试", !incomeLoading) { InvitationAction(this@InvitationActivity, 2)() })
            else if (incomeLoading && incomes.isEmpty()) c.addView(buildStatusRow("正在同步邀请收益…", false, null))
            else if (incomeEmpty && incomes.isEmpty()) c.addView(buildStatusRow("清欢平台当前没有邀请收益记录", false, null))
            else {
                val listContainer = LinearLayout(this@InvitationActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(R.drawable.dynamic_card_background)
                    setPadding(dpToPx(13, this@InvitationActivity), dpToPx(13, this@InvitationActivity), dpToPx(13, this@InvitationActivity), dpToPx(13, this@InvitationActivity))
                    setBackgroundResource(R.drawable.settings_card_background)
                }
                incomes.forEach { income ->
                    listContainer.addView(buildPersonRow(
                        income.avatarUrl,
                        "邀请奖励 · ${income.payerName}",
                        listOf(income.latestAt, "${income.sourceCount} 笔真实来源").filter { it.isNotBlank() }.joinToString(" · "),
                        "+${"%.2f".format(Locale.CHINA, income.amount.coerceAtLeast(0.0))}"
                    ))
                }
                c.addView(listContainer)
                // A failure after rows exist shows a retry row in place of the load-more button.
                // Otherwise the button appears while pages remain, for example with incomePage 2
                // and incomePageTotal 5.
                if (incomeError.isNotBlank()) c.addView(buildStatusRow("后续收益加载失败\n$incomeError\n点击重试", !incomeLoading) { InvitationAction(this@InvitationActivity, 3)() }.apply {
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dpToPx(10, context); bottomMargin = dpToPx(0, context)
                    }
                })
                else if (incomePage < incomePageTotal) c.addView(createGreetButton(this@InvitationActivity, if (incomeLoading) "加载中…" else "加载更多收益") { InvitationAction(this@InvitationActivity, 4)() }.apply { isEnabled = !incomeLoading; setMarginsDpDefault(10, 0, 4) })
            }
        } else {
            // A local copy lets the null checks below read one stable value.
            val countPage = inviteCount
            c.addView(createCardLayout(14, this@InvitationActivity).apply {
                orientation = LinearLayout.HORIZONTAL; setBackgroundResource(R.drawable.settings_card_background)
                // Both counts show "—" while inviteCount is null, such as right after a reset.
                addView(buildStatCard("今日邀请", countPage?.today?.toString() ?: "—"), equalWeightParams()); addView(buildStatCard("累计邀请", countPage?.total?.toString() ?: "—"), equalWeightParams())
            })
            if (inviteeError.isNotBlank() && invitees.isEmpty()) c.addView(buildStatusRow("邀请人数加载失败\n$inviteeError\n点击重试", !inviteCountLoading) { InvitationAction(this@InvitationActivity, 5)() }.apply { setMarginsDpDefault(10, 0, 4) })
            else if (inviteCountLoading && invitees.isEmpty()) c.addView(buildStatusRow("正在同步邀请人数…", false, null).apply { setMarginsDpDefault(10, 0, 4) })
            else if (inviteeEmpty && invitees.isEmpty()) c.addView(buildStatusRow("清欢平台当前没有已建立的邀请关系", false, null).apply { setMarginsDpDefault(10, 0, 4) })
            else {
                c.addView(createCardLayout(13, this@InvitationActivity).apply {
                    setBackgroundResource(R.drawable.settings_card_background)
                    invitees.forEach {
                        addView(buildPersonRow(
                            it.avatarUrl,
                            "${it.name} · 清欢号 ${it.id}",
                            it.joinedAt,
                            if (it.relation == "team") "推广组成员" else "直接邀请"
                        ))
                    }
                }.apply { setMarginsDpDefault(10, 0, 4) })
                // This uses the same order as the income tab: a later-page error first, then load
                // more while inviteePage is below inviteeTotal.
                if (inviteeError.isNotBlank()) c.addView(buildStatusRow("后续邀请记录加载失败\n$inviteeError\n点击重试", !inviteCountLoading) { InvitationAction(this@InvitationActivity, 6)() }.apply {
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dpToPx(10, context); bottomMargin = dpToPx(0, context)
                    }
                })
                else if (inviteePage < inviteeTotal) c.addView(createGreetButton(this@InvitationActivity, if (inviteCountLoading) "加载中…" else "加载更多邀请记录") { InvitationAction(this@InvitationActivity, 7)() }.apply { isEnabled = !inviteCountLoading; setMarginsDpDefault(10, 0, 4) })
            }
        }
        c.addView(buildAgreementText())
    }

    /**
     * The enabled flag picks the accent or grey text colour and controls clickability. Callers
     * pass !loading, so retry cannot start a second request, and rows built with a null callback
     * never get a listener.
     */
    fun buildStatusRow(text: String, enabled: Boolean, onRetry: (() -> Unit)?) = createCardLayout(14, this@InvitationActivity).apply { minimumHeight = dp(108); gravity = Gravity.CENTER }.apply {
        addView(createStyledTextViewDefault(
            this@InvitationActivity,
            text,
            14.0f,
            if (enabled) "#B83270" else "#756B78", Gravity.CENTER, 16
        ).apply { minHeight = dp(88); isClickable = enabled; isFocusable = enabled; if (enabled && onRetry != null) setOnClickListener { onRetry() } })
    }
    fun buildAgreementText() = TextView(this@InvitationActivity).apply {
        // indexOf finds the bracketed title inside the same literal, so the span runs from it to
        // the end of the text.
        val text = "参与邀请活动即表示同意《邀请协议》"; val spannable = SpannableString(text); val start = text.indexOf("《邀请协议》")
        // LinkMovementMethod is what sends taps on the span to its click handler, and the
        // transparent highlight hides the press tint.
        spannable.setSpan(AgreementSpan(this@InvitationActivity, 0), start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); setText(spannable); movementMethod = LinkMovementMethod.getInstance(); highlightColor = Color.TRANSPARENT; setTextSize(11f); setTextColor(Color.parseColor("#817883")); gravity = Gravity.CENTER; minHeight = dp(60)
    }
    /**
     * This repeats the load sequence from onCreate, with the same reset arguments and the same
     * female-only limit.
     */
    private fun reloadAll() { loadOverview(); if (isFemale) { loadIncomes(true); loadInviteCount(true); loadBindRecords(false) } }
    /** The poster screen draws the code and the QR code of the link, and saves or shares it. */
    private fun openPoster() {
        // Without an overview nothing happens; otherwise the code and link are passed as the
        // extras "invite_code" and "share_url".
        val current = overview ?: return
        startActivity(Intent(this, InvitationPosterActivity::class.java).putExtra("invite_code", current.inviteCode).putExtra("share_url", current.shareUrl))
    }
    /**
     * Shows only the QR code in a dialog, built the same way as the QR on the invite card.
     */
    private fun showPoster() {
        val current = overview ?: return
        val poster = ImageView(this).apply {
            setImageBitmap(QrCodeRenderer.create(240, AppUtils.validateInviteUrl(current.shareUrl, current.inviteCode)))
            contentDescription = "清欢邀请页二维码，邀请码 ${formatDigitsWithSpaces(current.inviteCode)}"
        }
        AlertDialog.Builder(this).setView(poster).show()
    }
    private fun shareInvitation() {
        val current = overview ?: return
        // The shared text is the same string the QR code encodes, sent as plain text through a
        // chooser titled "分享给好友".
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, AppUtils.validateInviteUrl(current.shareUrl, current.inviteCode))
        }
        startActivity(Intent.createChooser(intent, "分享给好友"))
    }
    /**
     * The selected tab gets the accent colour and the active background; the other stays
     * transparent.
     */
    fun buildTabTextView(label: String, selected: Boolean, onClick: () -> Unit) = TextView(this@InvitationActivity).apply {
        text = label; textSize = 17.5f; setTextColor(Color.parseColor(if (selected) "#B83270" else "#746A77")); gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD)
        if (selected) setBackgroundResource(R.drawable.revenue_tab_active_background) else setBackgroundColor(Color.TRANSPARENT)
        setOnClickListener { onClick() }
    }
    /**
     * The avatar loads through ImageLoader with a placeholder, the middle column takes the spare
     * width through weight 1, and the trailing label has a fixed 100 by 48 dp box.
     */
    fun buildPersonRow(avatarUrl: String, title: String, subtitle: String, trailing: String) = LinearLayout(this@InvitationActivity).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(72)
        addView(ImageView(this@InvitationActivity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundResource(R.drawable.dynamic_avatar_circle); clipToOutline = true; contentDescription = null
            ImageLoader.loadRemoteImage(this@InvitationActivity, this, avatarUrl, R.drawable.remote_photo_placeholder)
        }, LinearLayout.LayoutParams(dp(44), dp(44)))
        addView(LinearLayout(this@InvitationActivity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, 0, 0)
            addView(TextView(this@InvitationActivity).apply { text = title; textSize = 14f; setTextColor(Color.parseColor("#302832")); setTypeface(typeface, Typeface.BOLD) })
            addView(createStyledTextViewDefault(
                this@InvitationActivity,
                subtitle,
                11.0f, "#817883", 0, 48
            ))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(createStyledTextView(this@InvitationActivity, trailing, 12f, "#D92F79", true, Gravity.CENTER), LinearLayout.LayoutParams(dp(100), dp(48)))
    }
    /**
     * This builds a three-line column: the label, the value in large accent text, then the unit 人.
     */
    fun buildStatCard(label: String, value: String) = LinearLayout(this@InvitationActivity).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        addView(createStyledTextViewDefault(
            this@InvitationActivity,
            label,
            16.25f, "#615665", Gravity.CENTER, 16
        ))
        addView(createStyledTextView(this@InvitationActivity, value, 25f, "#B83270", true, Gravity.CENTER))
        addView(createStyledTextViewDefault(
            this@InvitationActivity,
            "人",
            13.75f, "#7E7481", Gravity.CENTER, 16
        ))
    }
    /**
     * A disabled card gets no listener, cannot be focused and is drawn at 0.62 alpha. Its
     * description joins the title and subtitle, so screen readers announce the waiting state.
     */
    fun buildActionCard(iconRes: Int, iconColor: String, title: String, subtitle: String, enabled: Boolean, onClick: () -> Unit) = createCardLayout(12, this@InvitationActivity).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(82); setBackgroundResource(R.drawable.settings_card_background)
        isClickable = enabled
        isFocusable = enabled
        alpha = if (enabled) 1f else 0.62f
        contentDescription = "$title，$subtitle"
        if (enabled) setOnClickListener { onClick() }
        addView(ImageView(this@InvitationActivity).apply { setImageResource(iconRes); setColorFilter(Color.parseColor(iconColor)); contentDescription = null }, LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(8) })
        addView(LinearLayout(this@InvitationActivity).apply {
            orientation = LinearLayout.VERTICAL
            addView(createStyledTextViewDefault(
                this@InvitationActivity,
                title,
                16.25f, "#403743", 0, 32
            ))
            addView(createStyledTextViewDefault(
                this@InvitationActivity,
                subtitle,
                13.25f, "#817784", 0, 48
            ))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }
    /**
     * dp converts and truncates, so 18 dp at density 2.75 gives 49 px. equalWeightParams gives
     * zero width and weight 1, so siblings split the row equally with 4 dp margins on each side.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt(); fun equalWeightParams() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(4); marginEnd = dp(4) }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}

package com.obdavio.qinghuan.assets

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthSessionStore
import app.callback3.EntryMode
import app.callback3.PendingWithdrawalRequest
import app.callback3.PendingWithdrawalState
import app.callback3.PendingWithdrawalStore
import app.callback3.ReadyResult
import app.callback3.ResultCallback2
import app.callback3.RevenueActions
import app.callback3.RevenueClickListener
import app.callback3.RevenueResultHandler
import app.callback3.RevenueTextCallback
import app.ui.widget.createCardLayout
import app.ui.widget.createEditTextDefault
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.setMarginsDpDefault
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteAssetLog
import com.obdavio.qinghuan.network.RemoteWithdrawal
import com.obdavio.qinghuan.network.WithdrawalInfo
import databinding.ActivityBinding
import format.AmountFormatter
import java.security.MessageDigest
import java.util.UUID

/** 我的收益: revenue balance, income and withdrawal records, and withdrawal of the revenue. */
class RevenueActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBinding
    val apiClient: QinghuanApiClient by lazy { RevenueActions(this, 6).invoke() as QinghuanApiClient }
    val sessionStore: AuthSessionStore by lazy { RevenueActions(this, 7).invoke() as AuthSessionStore }
    internal val pendingStore = lazy { RevenueActions(this, 8).invoke() as PendingWithdrawalStore }
    private val withdrawalStore by pendingStore

    var user: AuthUser? = null
    var selectedTab = "收益"
    var selectedDetailTab = "收入明细"
    val revenueLogs = mutableListOf<RemoteAssetLog>()
    val withdrawals = mutableListOf<RemoteWithdrawal>()
    var revenueLoaded = 0
    var revenueTotal = 0
    var withdrawalLoaded = 0
    var withdrawalTotal = 0
    internal val logsSlot = ApiRequestSlot()
    var logsLoading = false
    var logsError = ""
    internal val balanceSlot = ApiRequestSlot()
    var balanceSyncing = false
    var balanceError = ""
    internal val infoSlot = ApiRequestSlot()
    var infoSyncing = false
    var infoError = ""
    var withdrawalInfo: WithdrawalInfo? = null
    var selectedOptionId = ""
    var alipayAccount = ""
    var alipayRealName = ""
    var submitting = false
    var pendingRequestId = ""
    val ownerUserId: Long get() = user?.id ?: 0L
    private var submitNotice = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.back.setOnClickListener { finish() }
        binding.title.text = "我的收益"
        binding.subtitle.text = "清欢平台收益与提现"
        user = sessionStore.loadSession()?.user
        renderContent()
        refreshBalance()
        reloadDetails(reset = true)
    }

    override fun onRestart() {
        super.onRestart()
        // Back from AlipayBind: the withdrawal settings are read again, so a binding just made shows.
        if (withdrawalInfo != null) loadWithdrawalInfo()
    }

    override fun onDestroy() {
        logsSlot.cancel()
        balanceSlot.cancel()
        infoSlot.cancel()
        super.onDestroy()
    }

    fun refreshBalance() {
        balanceSyncing = true
        balanceError = ""
        val token = balanceSlot.begin()
        balanceSlot.attach(token, apiClient.currentUser(RevenueResultHandler(this, token, 2)))
    }

    fun loadWithdrawalInfo() {
        infoSyncing = true
        infoError = ""
        renderContent()
        val token = infoSlot.begin()
        infoSlot.attach(token, apiClient.withdrawalInfo(RevenueResultHandler(this, token, 3)))
    }

    /** Loads the next page of the selected record list; [reset] starts it again from the first page. */
    fun reloadDetails(reset: Boolean) {
        val income = selectedDetailTab == "收入明细"
        if (reset) {
            if (income) {
                revenueLogs.clear(); revenueLoaded = 0; revenueTotal = 0
            } else {
                withdrawals.clear(); withdrawalLoaded = 0; withdrawalTotal = 0
            }
        }
        logsLoading = true
        logsError = ""
        renderContent()
        val token = logsSlot.begin()
        val handle = if (income) {
            apiClient.revenueLogs(revenueLoaded + 1, PAGE_SIZE, RevenueResultHandler(this, token, 0))
        } else {
            apiClient.withdrawals(withdrawalLoaded + 1, PAGE_SIZE, RevenueResultHandler(this, token, 1))
        }
        logsSlot.attach(token, handle)
    }

    fun renderContent() {
        val content = binding.content
        content.removeAllViews()
        val balanceCard = createCardLayout(16, this)
        balanceCard.addView(createStyledTextViewDefault(this, "可提现收益", 13f, "#817883", 0, 48))
        balanceCard.addView(createStyledTextViewDefault(this, AmountFormatter.format(user?.revenueBalance ?: 0.0), 26f, "#D92F79", 0, 32))
        balanceCard.addView(createStyledTextViewDefault(this, "累计收益 " + AmountFormatter.format(user?.totalRevenue ?: 0.0), 12f, "#817883", 0, 48))
        if (balanceError.isNotBlank()) {
            balanceCard.addView(createStyledTextViewDefault(this, balanceError, 12f, "#D92F79", 0, 48))
            balanceCard.addView(createGreetButton(this, "刷新余额", View.OnClickListener { RevenueActions(this, 9).invoke() }))
        }
        content.addView(balanceCard)
        content.addView(tabRow(listOf("收益", "提现"), selectedTab, 1))
        if (selectedTab == "提现") renderWithdrawal(content) else renderDetails(content)
    }

    private fun tabRow(labels: List<String>, selected: String, kind: Int): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            labels.forEach { label ->
                addView(
                    createStyledTextViewDefault(this@RevenueActivity, label, 15f, if (label == selected) "#D92F79" else "#817883", 0, 32).apply {
                        setOnClickListener(RevenueClickListener(this@RevenueActivity, label, kind))
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
            }
            setMarginsDpDefault(this, 12, 8)
        }

    private fun renderDetails(content: LinearLayout) {
        content.addView(tabRow(listOf("收入明细", "提现记录"), selectedDetailTab, 0))
        val income = selectedDetailTab == "收入明细"
        val rows: List<Pair<String, String>> = if (income) {
            revenueLogs.map { log -> log.memo.ifBlank { log.displayTitle } + "  " + log.timeLabel to AmountFormatter.format(log.amount) }
        } else {
            withdrawals.map { w -> w.statusLabel.ifBlank { w.status } + "  " + w.timeLabel to AmountFormatter.format(w.amount) + " 元" }
        }
        val card = createCardLayout(14, this)
        when {
            logsLoading && rows.isEmpty() -> card.addView(createStyledTextViewDefault(this, "正在同步…", 14f, "#6E6570", 0, 32))
            logsError.isNotBlank() && rows.isEmpty() -> Unit
            rows.isEmpty() -> card.addView(createStyledTextViewDefault(this, if (income) "暂无收益记录" else "暂无提现记录", 14f, "#6E6570", 0, 32))
            else -> rows.forEach { (title, amount) ->
                card.addView(createStyledTextViewDefault(this, "$title    $amount", 14f, "#403744", 0, 48))
            }
        }
        if (logsError.isNotBlank()) {
            card.addView(createStyledTextViewDefault(this, logsError, 12f, "#D92F79", 0, 48))
            card.addView(createGreetButton(this, "重新加载", View.OnClickListener { RevenueActions(this, 2).invoke() }))
        } else if ((if (income) revenueLoaded < revenueTotal else withdrawalLoaded < withdrawalTotal) && !logsLoading) {
            card.addView(createGreetButton(this, "加载更多", View.OnClickListener { RevenueActions(this, 1).invoke() }))
        }
        content.addView(card)
    }

    private fun renderWithdrawal(content: LinearLayout) {
        val card = createCardLayout(14, this)
        val info = withdrawalInfo
        when {
            info == null && infoError.isNotBlank() -> {
                card.addView(createStyledTextViewDefault(this, infoError, 13f, "#D92F79", 0, 48))
                card.addView(createGreetButton(this, "重新加载", View.OnClickListener { RevenueActions(this, 0).invoke() }))
            }
            info == null -> card.addView(createStyledTextViewDefault(this, "正在读取提现设置…", 14f, "#6E6570", 0, 32))
            !info.enabled -> card.addView(createStyledTextViewDefault(this, "提现暂未开放", 14f, "#6E6570", 0, 32))
            else -> {
                card.addView(createStyledTextViewDefault(this, "可提现 " + AmountFormatter.format(info.balance), 15f, "#403744", 0, 32))
                info.options.forEach { option ->
                    val selected = option.id == selectedOptionId
                    card.addView(
                        createStyledTextViewDefault(this, (if (selected) "● " else "○ ") + AmountFormatter.format(option.amount) + " 元（" + AmountFormatter.format(option.points) + " 收益）", 14f, if (selected) "#D92F79" else "#403744", 0, 48).apply {
                            setOnClickListener { selectedOptionId = option.id; renderContent() }
                        },
                    )
                }
                if (info.officialBindingRequired && !info.officialBindingValid) {
                    card.addView(createStyledTextViewDefault(this, "请先绑定支付宝收款账户", 13f, "#817883", 0, 48))
                    card.addView(createGreetButton(this, "绑定支付宝", View.OnClickListener { RevenueActions(this, 3).invoke() }))
                } else {
                    if (!info.officialBindingValid) {
                        card.addView(textInput("支付宝账号", alipayAccount, 0))
                        card.addView(textInput("真实姓名", alipayRealName, 1))
                    }
                    if (submitNotice.isNotBlank()) card.addView(createStyledTextViewDefault(this, submitNotice, 12f, "#817883", 0, 48))
                    card.addView(
                        createGreetButton(this, if (submitting) "提交中…" else "申请提现", View.OnClickListener { submitWithdrawal(info) }).apply {
                            isEnabled = !submitting && selectedOptionId.isNotBlank()
                        },
                    )
                }
            }
        }
        content.addView(card)
    }

    private fun textInput(hint: String, value: String, kind: Int) =
        createEditTextDefault(this, hint, InputType.TYPE_CLASS_TEXT, 1, 0).apply {
            setText(value)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) = RevenueTextCallback(this@RevenueActivity, kind).invoke(s?.toString().orEmpty().trim())
            })
        }

    /**
     * The request is kept in PendingWithdrawalStore until the server answers, so a retry of the
     * same option and payee sends the same request id and is not paid twice.
     */
    private fun submitWithdrawal(info: WithdrawalInfo) {
        val userId = sessionStore.currentUserId() ?: return
        val manual = !info.officialBindingValid
        if (manual && (alipayAccount.isBlank() || alipayRealName.isBlank())) {
            submitNotice = "请填写支付宝账号和真实姓名"
            renderContent()
            return
        }
        val mode = if (manual) ResultCallback2.MANUAL_PAYEE else ResultCallback2.BOUND_ACCOUNT
        val identity = sha256("${mode.storageValue}|$selectedOptionId|${if (manual) "$alipayAccount|$alipayRealName" else ""}")
        val store = withdrawalStore
        val pending = (store.loadState(userId) as? PendingWithdrawalState.Entry)?.request
        val ready = if (pending != null && pending.optionId == selectedOptionId && pending.payloadIdentity == identity) {
            ReadyResult(pending, reused = true)
        } else {
            if (store.loadState(userId) != EntryMode.NONE) store.clearPending(userId)
            PendingWithdrawalRequest(UUID.randomUUID().toString(), selectedOptionId, identity, mode)
                .takeIf { store.savePending(userId, it) }?.let { ReadyResult(it, reused = false) }
        }
        if (ready == null) {
            submitNotice = "无法安全保存提现请求，请稍后重试"
            renderContent()
            return
        }
        val request = ready.request
        submitting = true
        submitNotice = ""
        renderContent()
        apiClient.submitWithdrawal(
            request.requestId,
            request.optionId,
            if (manual) alipayAccount else null,
            if (manual) alipayRealName else null,
        ) { result ->
            submitting = false
            when (result) {
                is ApiResult.Success -> {
                    store.clearPending(userId)
                    submitNotice = "提现申请已提交"
                    withdrawals.removeAll { it.id == result.value.withdrawal.id }
                    withdrawals.add(0, result.value.withdrawal)
                    refreshBalance()
                    loadWithdrawalInfo()
                }
                is ApiResult.Failure -> submitNotice = result.error.userMessage
            }
            renderContent()
        }
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val DEFAULT_PAGE = 0
        private const val PAGE_SIZE = 20
    }
}

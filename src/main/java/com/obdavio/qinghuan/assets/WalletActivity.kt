/*
 * Runs the wallet screen: it shows the coin balance, a grid of recharge plans, a choice of payment
 * method and a recharge agreement line, and starts a recharge order for the chosen plan and
 * method. Three independent loads (current user, recharge catalog, payment config) each go through
 * their own ApiRequestSlot, store a result or an error message in fields, and then call
 * renderContent. renderContent rebuilds the whole view tree from those fields, so every state
 * change is followed by a render. A recharge first asks the server for a warning status;
 * startRecharge then either creates and launches an order, asks for consent, or opens the warning
 * screen. onStop cancels loads that are still running and marks them pending, and onResume
 * restarts them and resumes order polling.
 */
package com.obdavio.qinghuan.assets

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthSessionStore
import checkout.buildPaymentMethodSection
import app.callback.AgreementSpan
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.PaymentConfig
import com.obdavio.qinghuan.network.PaymentOrderCreation
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.onFailure
import com.obdavio.qinghuan.network.onSuccess
import com.obdavio.qinghuan.network.RechargeCatalog
import com.obdavio.qinghuan.network.RechargePlan
import matcher.CallMatcher
import paycallback.PaymentCallbacks
import payconfig.paymentMethods
import app.profile.Gender
import app.callback3.ConsentDialog
import app.callback3.PayChannel
import app.callback3.PaymentPoller
import app.callback3.SharedLazyHolder
import app.callback3.WalletClickListener
import app.callback3.WalletResultHandler
import app.auth.CryptoUtil
import recharge.RechargeWarningStatus
import databinding.ActivityBinding
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import app.ui.widget.createCardLayout
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextView
import app.ui.widget.createTitleDetailColumn
import app.ui.widget.dpToPx
import app.ui.widget.setMarginsDp
import app.ui.widget.setMarginsDpDefault
import java.math.BigDecimal
import java.math.BigInteger
import java.util.UUID

/** 钱包页：余额、充值档位、支付方式和充值协议。 */
class WalletActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBinding
    /**
     * Starts as the user from the stored session in onCreate and is replaced by the server copy
     * when loadCurrentUser succeeds. On failure it is set to null, so the balance then shows a
     * dash.
     */
    var user: AuthUser? = null
    private var balanceSyncing = false

    /**
     * Selection and order state shared with renderContent, startRecharge and the
     * WalletResultHandler and WalletClickListener instances that receive this activity.
     * pendingPlanId and pendingChannel record which plan and channel the last order request was
     * for, and pendingOrder caches the order so that a retry with the same pair can reuse it.
     */
    var rechargeCatalog: RechargeCatalog? = null
    private var paymentConfig: PaymentConfig? = null
    var selectedPlanId: String? = null
    var selectedChannel: PayChannel? = null
    var orderInProgress = false
    var orderRequestId: String? = null
    var pendingPlanId: String? = null
    var pendingChannel: PayChannel? = null
    var pendingOrder: PaymentOrderCreation? = null
    var assetSyncNote: String? = null

    // 标记待恢复的请求：上次用户离开时正在进行的调用，回来后要续下去。
    var balanceSyncPending = false
    var rechargeCatalogPending = false
    private var paymentConfigPending = false

    private val apiClient by lazy { QinghuanApiClient(this.applicationContext) }
    val sessionProvider by lazy { AuthSessionStore(this.applicationContext) }

    /**
     * An empty string means no error. The loading flags start as true so that the first render,
     * before any load runs, shows the loading rows.
     */
    private var syncError = ""
    private var catalogLoading = true
    private var catalogError = ""
    private var paymentConfigLoading = true
    private var paymentConfigError = ""

    // 三路请求各占一个槽位，彼此独立作废。
    private val balanceRequest = ApiRequestSlot()
    private val catalogRequest = ApiRequestSlot()
    private val paymentConfigRequest = ApiRequestSlot()

    /**
     * Uses the list from the payment config when paymentConfigMethods() gives one. Otherwise it
     * builds a list from the catalog flags, in the order ALIPAY then WECHAT. With neither config
     * nor catalog it returns an empty list. For example, with no config and a catalog that enables
     * only WeChat, the result is [WECHAT].
     */
    private fun resolvePaymentMethods(): List<PayChannel> {
        paymentConfig?.paymentMethods()?.let { return it }
        return rechargeCatalog?.let { catalog ->
            buildList {
                if (catalog.alipayEnabled) add(PayChannel.ALIPAY)
                if (catalog.wechatPayEnabled) add(PayChannel.WECHAT)
            }
        }.orEmpty()
    }

    /**
     * Converts dp to pixels and truncates toward zero. At density 2.75, 18 dp gives 49.5, which
     * becomes 49 px.
     */
    private fun Int.dp(): Int =
        (this * resources.displayMetrics.density).toInt()

    fun loadCurrentUser() {
        // Only this loader returns early while a sync is already running. The catalog and config
        // loaders always start a new request.
        if (balanceSyncing) return
        balanceSyncPending = false
        balanceSyncing = true
        syncError = ""
        renderContent()
        val token = balanceRequest.begin()
        val call = apiClient.currentUser { result ->
            if (!balanceRequest.isCurrent(token)) return@currentUser
            balanceSyncing = false
            result.onSuccess { user = it }
                .onFailure { error ->
                    user = null
                    syncError = error.message.orEmpty()
                }
            renderContent()
        }
        // The token and the call are attached only after the call is created, which lets the slot
        // cancel that exact call later.
        balanceRequest.attach(token, call)
    }

    fun loadPaymentConfig() {
        paymentConfigPending = false
        paymentConfigLoading = true
        paymentConfigError = ""
        renderContent()
        val token = paymentConfigRequest.begin()
        val call = apiClient.paymentConfig { result ->
            if (!paymentConfigRequest.isCurrent(token)) return@paymentConfig
            paymentConfigLoading = false
            result.onSuccess { paymentConfig = it }
                .onFailure { error -> paymentConfigError = error.message.orEmpty() }
            normalizeSelectedChannel()
            renderContent()
        }
        paymentConfigRequest.attach(token, call)
    }

    fun loadRechargeCatalog() {
        rechargeCatalogPending = false
        catalogLoading = true
        catalogError = ""
        renderContent()
        val token = catalogRequest.begin()
        val call = apiClient.rechargeCatalog { result ->
            if (!catalogRequest.isCurrent(token)) return@rechargeCatalog
            catalogLoading = false
            result.onSuccess { rechargeCatalog = it }
                .onFailure { error -> catalogError = error.message.orEmpty() }
            normalizeSelectedChannel()
            renderContent()
        }
        catalogRequest.attach(token, call)
    }

    fun renderContent() {
        (binding.content as LinearLayout).removeAllViews()

        val balanceCard = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(20.dp(), 18.dp(), 18.dp(), 18.dp())
            setBackgroundResource(R.drawable.profile_wallet_background)
            minimumHeight = 142.dp()
        }

        balanceCard.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(createStyledTextView(this@WalletActivity, "金币余额", 14f, "#FFFFFF", bold = false))
                addView(
                    LinearLayout(this@WalletActivity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = android.view.Gravity.CENTER_VERTICAL
                        addView(ImageView(this@WalletActivity).apply {
                            setImageResource(R.drawable.coin_token)
                            contentDescription = null
                        }, LinearLayout.LayoutParams(30.dp(), 30.dp()).apply { marginEnd = 7.dp() })
                        // 余额非有限值或缺失时显示破折号，否则去掉末尾多余的 0。
                        val balanceText = user?.flowerBalance
                            ?.takeIf { Math.abs(it.toDouble()) <= Double.MAX_VALUE }
                            ?.let { BigDecimal.valueOf(it.toDouble()) }
                            ?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() }
                            ?.toPlainString()
                            ?: "—"
                        addView(createStyledTextView(
                            this@WalletActivity,
                            balanceText,
                            38f,
                            "#FFFFFF",
                            bold = false
                        ))
                    }
                )
                addView(createStyledTextView(
                    this@WalletActivity,
                    when {
                        balanceSyncing -> "正在同步钱包余额…"
                        syncError.isNotBlank() -> "余额同步失败"
                        user?.flowerBalance == null -> "平台未返回余额"
                        else -> "用于私信、语音和视频互动"
                    },
                    13f,
                    "#F6EAF2"
                ))
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // The revenue button is added only when CallMatcher.genderOf maps the user's gender to
        // FEMALE. With no user, the null gender is passed in.
        if (CallMatcher.genderOf(user?.gender) == Gender.FEMALE) {
            balanceCard.addView(
                createStyledTextView(this, "收益", 16f, "#FFFFFF", bold = true, gravity = android.view.Gravity.CENTER).apply {
                    setBackgroundResource(R.drawable.wallet_revenue_button_background)
                    setPadding(14.dp(), 0, 14.dp(), 0)
                    isClickable = true
                    isFocusable = true
                    contentDescription = "进入收益"
                    setOnClickListener { startActivity(Intent(this@WalletActivity, RevenueActivity::class.java)) }
                    // A view keeps one click listener, so the WalletClickListener with code 1, set
                    // last, is the one that receives taps. The same holds for the two buttons in
                    // onCreate.
                    setOnClickListener(WalletClickListener(this@WalletActivity, 1))
                },
                LinearLayout.LayoutParams(76.dp(), 44.dp())
            )
        }
        (binding.content as LinearLayout).addView(balanceCard)

        // This card appears in addition to the failure line inside the balance card. Its button
        // calls loadCurrentUser again, which does nothing while a sync is running.
        if (syncError.isNotBlank()) {
            (binding.content as LinearLayout).addView(
                createCardLayout(14, this).apply {
                    addView(createStyledTextView(this@WalletActivity, "资产同步失败", 16f, "#5C4E59", bold = false))
                    addView(createStyledTextView(this@WalletActivity, syncError, 12f, "#817883"))
                    addView(createGreetButton(this@WalletActivity, "重新同步") { loadCurrentUser() }.apply {
                        setMarginsDpDefault(this, 12)
                    })
                    setMarginsDpDefault(this, 14)
                }
            )
        }

        (binding.content as LinearLayout).addView(createTitleDetailColumn(this, "金币充值", ""))
        // Loading takes precedence over an error, which takes precedence over an empty catalog. If
        // onStop cancels the catalog load before any data arrives, catalogLoading is false with no
        // error and no plans, so the empty row is shown until onResume reloads.
        when {
            catalogLoading -> (binding.content as LinearLayout).addView(buildStatusRow(
                "充值档位加载中",
                "正在读取清欢充值配置。",
                null
            ))
            catalogError.isNotBlank() -> (binding.content as LinearLayout).addView(buildStatusRow(
                "充值档位加载失败",
                catalogError + "\n轻触重试。",
            ) { loadRechargeCatalog() })
            rechargeCatalog?.plans.isNullOrEmpty() -> (binding.content as LinearLayout).addView(buildStatusRow(
                "暂无充值档位",
                "清欢当前没有上架充值档位。",
                null
            ))
            else -> {
                val catalog = rechargeCatalog
                (binding.content as LinearLayout).addView(GridLayout(this).apply {
                    columnCount = 3
                    // Each plan becomes a tile. Tapping a tile stores its id and re-renders, and
                    // the tile whose id matches selectedPlanId gets the active background.
                    catalog?.plans.orEmpty().forEachIndexed { index, plan ->
                        addView(LinearLayout(this@WalletActivity).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = android.view.Gravity.CENTER
                            setPadding(6.dp(), 7.dp(), 6.dp(), 6.dp())
                            isClickable = true
                            isFocusable = true
                            setBackgroundResource(
                                if (selectedPlanId == plan.id) R.drawable.membership_plan_active_background
                                else R.drawable.dynamic_card_background
                            )
                            setOnClickListener {
                                selectedPlanId = plan.id
                                renderContent()
                            }
                            addView(LinearLayout(this@WalletActivity).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = android.view.Gravity.CENTER
                                addView(ImageView(this@WalletActivity).apply {
                                    setImageResource(R.drawable.coin_token)
                                    contentDescription = null
                                }, LinearLayout.LayoutParams(20.dp(), 20.dp()).apply { marginEnd = 4.dp() })
                                addView(createStyledTextView(
                                    this@WalletActivity,
                                    "${plan.coins + plan.bonusCoins}",
                                    20f,
                                    bold = false,
                                    gravity = android.view.Gravity.CENTER
                                ))
                            })
                            addView(createStyledTextView(
                                this@WalletActivity,
                                "¥ ${plan.price}",
                                13f,
                                "#B83270",
                                gravity = android.view.Gravity.CENTER
                            ).apply {
                                setPadding(0, 5.dp(), 0, 0)
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            })
                        }, GridLayout.LayoutParams().apply {
                            // A width of 0 with a column weight of 1f shares the row evenly across
                            // three columns. For index 4 the tile goes to column 1, row 1, with
                            // margins of 7 dp left, 10 dp top and 7 dp right. The outer columns
                            // drop their outer margin and the first row drops its top margin.
                            width = 0
                            height = 74.dp()
                            columnSpec = GridLayout.spec(index % 3, 1f)
                            rowSpec = GridLayout.spec(index / 3)
                            setMargins(
                                if (index % 3 == 0) 0 else 7.dp(),
                                if (index < 3) 0 else 10.dp(),
                                if (index % 3 == 2) 0 else 7.dp(),
                                0
                            )
                        })
                    }
                })
                // The payment section and the recharge button exist only when plans are present.
                // The section shows its own loading, error and retry states for the config
                // request.
                val methods = resolvePaymentMethods()
                (binding.content as LinearLayout).addView(buildPaymentMethodSection(
                    this@WalletActivity,
                    methods = methods,
                    selectedChannel = selectedChannel,
                    loading = paymentConfigLoading,
                    error = paymentConfigError,
                    onRetry = { loadPaymentConfig() },
                    onSelected = WalletResultHandler(this@WalletActivity, 0)
                ).apply { setMarginsDp(this, 4, 10) })
                (binding.content as LinearLayout).addView(createGreetButton(
                    context = this@WalletActivity,
                    text = if (orderInProgress) "处理中…" else "立即充值",
                    onClick = {
                        val plan = rechargeCatalog?.plans?.firstOrNull { it.id == selectedPlanId }
                        val channel = selectedChannel
                        if (plan == null) {
                            showMessageDialog("请选择充值档位", "至少选择一个清欢充值档位。")
                        } else if (channel != null) {
                            orderInProgress = true
                            renderContent()
                            // The button is switched to its busy state before the status call. A
                            // failed status call passes a null gate to startRecharge.
                            apiClient.rechargeWarningStatus { status -> startRecharge((status as? ApiResult.Success)?.value?.gate, plan, channel) }
                        }
                    }
                ).apply {
                    // The button is disabled, and drawn at half opacity, while an order is running
                    // or while no channel is available.
                    isEnabled = !orderInProgress && selectedChannel != null
                    alpha = if (isEnabled) 1f else 0.5f
                    setMarginsDpDefault(this, 4)
                })
            }
        }

        (binding.content as LinearLayout).addView(TextView(this).apply {
            val prefix = "充值即表示同意"
            val linkText = "《充值协议》"
            val rawText = prefix + linkText
            text = SpannableString(rawText).apply {
                // The span covers the link text only. The prefix is 7 characters and the link is
                // 6, so the span runs from 7 to 13.
                val start = rawText.indexOf(linkText)
                val span = AgreementSpan(this@WalletActivity, 2)
                setSpan(span, start, start + linkText.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // LinkMovementMethod sends taps on the text to its clickable spans, and a transparent
            // highlight stops the pressed link from being shaded.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
            textSize = 11f
            setTextColor(Color.parseColor("#817883"))
            gravity = android.view.Gravity.CENTER
            minHeight = 60.dp()
        })
    }

    /** 按充值预警状态决定下单、征求同意或转到预警页。 */
    private fun startRecharge(status: String?, plan: RechargePlan, channel: PayChannel) {
        when (RechargeWarningStatus.fromValue(status)) {
            RechargeWarningStatus.DISABLED,
            RechargeWarningStatus.BELOW_THRESHOLD,
            RechargeWarningStatus.APPROVED -> {
                // A cached order is launched again only if it was created for the same plan and
                // channel. Any other pair falls through and creates a new order.
                val cached = pendingOrder
                if (cached != null && pendingPlanId == plan.id && pendingChannel == channel) {
                    orderInProgress = true
                    renderContent()
                    orderManager.launch(cached, WalletResultHandler(this, 2))
                    return
                }
                pendingPlanId = plan.id
                pendingChannel = channel
                // The request id is created once and then reused for every later order while
                // orderRequestId stays set.
                val requestId = orderRequestId ?: UUID.randomUUID().toString().also {
                    orderRequestId = it
                }
                renderContent()
                apiClient.createRechargeOrder(
                    requestId,
                    plan.id,
                    channel.wireValue
                ) { result ->
                    result.onSuccess { order ->
                        if (pendingPlanId == plan.id && pendingChannel == channel) {
                            pendingOrder = order
                            orderManager.launch(order, WalletResultHandler(this, 2))
                        }
                    }
                    orderInProgress = false
                    renderContent()
                }
            }
            RechargeWarningStatus.CONSENT_REQUIRED -> {
                orderInProgress = false
                renderContent()
                // After consent the server confirms the read notice; WalletResultHandler 1 opens the
                // review with its confirmation id. No order is created on this path.
                ConsentDialog(this) {
                    // Marks the screen busy while confirming. The confirmation call gets a fresh
                    // UUID, the shared lazy value and the device's app version and name, and its
                    // reply goes to WalletResultHandler with code 1.
                    orderInProgress = true
                    renderContent()
                    val device = CryptoUtil.collectDeviceInfo(this)
                    apiClient.confirmRechargeWarning(UUID.randomUUID().toString(), "2026-08-11-v1", SharedLazyHolder.sharedLazy.value as String?,
                        device.appVersion, device.deviceName, WalletResultHandler(this, 1))
                }.show()
            }
            RechargeWarningStatus.PENDING,
            RechargeWarningStatus.REJECTED -> {
                orderInProgress = false
                renderContent()
                // Pending and rejected statuses do not create an order. They clear the busy state
                // and open RechargeWarningActivity.
                startActivity(Intent(this, RechargeWarningActivity::class.java).putExtra("confirmation_id", ""))
            }
            else -> {
                // Covers any status value that the earlier branches do not handle.
                orderInProgress = false
                renderContent()
                showMessageDialog("暂时无法充值", "充值预警状态异常，请稍后重试。")
            }
        }
    }

    /**
     * Created on first use from the application context, and shared by order launches, onResume
     * polling and onDestroy cleanup.
     */
    private val orderManager by lazy {
        PaymentPoller(applicationContext)
    }

    /** 所选支付方式不再可用时，回落到第一个可用方式。 */
    private fun normalizeSelectedChannel() {
        val methods = resolvePaymentMethods()
        // Keeps the current channel if it is still offered; otherwise it picks the first method,
        // or null when the list is empty. For example, WECHAT with the methods [ALIPAY] becomes
        // ALIPAY.
        selectedChannel = selectedChannel?.takeIf { it in methods } ?: methods.firstOrNull()
    }

    fun showMessageDialog(title: String, body: String) {
        // Builds a StyledDialog from a DialogSpec that carries the given title and body, and shows
        // it.
        StyledDialog(this, DialogSpec(
            title,
            body,
            null,
            null,
            -1,
            null,
            "知道了",
            null,
            null,
            null,
            true,
            true,
            null
        )).show()
    }

    private fun buildStatusRow(
        title: String,
        subtitle: String,
        action: (() -> Unit)?
    ): LinearLayout {
        return createCardLayout(14, this).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            minimumHeight = dpToPx(110, this@WalletActivity)
            // The row takes focus and clicks only when an action is given. This is why the loading
            // and empty rows, which pass null, are not tappable.
            isClickable = action != null
            isFocusable = action != null
            if (action != null) setOnClickListener { action() }
            addView(createStyledTextView(this@WalletActivity, title, 17f, "#4C414E", bold = false))
            addView(createStyledTextView(this@WalletActivity, subtitle, 12f, "#817883"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(this.getLayoutInflater())
        setContentView(binding.root)
        // Shows the cached session user right away. The first render then shows this balance with
        // the syncing text until the server reply replaces it.
        user = sessionProvider.loadSession()?.user

        binding.backButton.setOnClickListener { finish() }
        binding.backButton.setOnClickListener(WalletClickListener(this, 0))
        (binding.brandText as TextView).text = "清欢钱包"
        (binding.titleText as TextView).text = "我的钱包"
        (binding.actionButton as TextView).apply {
            text = "明细"
            visibility = View.VISIBLE
            setOnClickListener { startActivity(Intent(this@WalletActivity, CoinDetailActivity::class.java)) }
            setOnClickListener(WalletClickListener(this@WalletActivity, 2))
        }

        // One render runs before the three loads so the page has its loading rows at once. Each
        // loader then renders again when it starts and when its reply arrives.
        renderContent()
        loadCurrentUser()
        loadRechargeCatalog()
        loadPaymentConfig()
    }

    override fun onDestroy() {
        // Cancels the balance and catalog slots. The config slot is not cancelled here, and its
        // reply goes through its token check as usual.
        balanceRequest.cancel()
        catalogRequest.cancel()
        // 停止订单轮询并释放支付回调。
        orderManager.generation++
        orderManager.handler.removeCallbacksAndMessages(null)
        orderManager.pending = null
        PaymentCallbacks.listener = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // 仍在轮询的订单延迟后继续查询。
        val pending = orderManager.pending
        if (pending != null) {
            // The poll is given the generation stored on the pending order, 1200 ms after the
            // screen returns to the foreground.
            val generation = pending.generation
            orderManager.handler.postDelayed({ orderManager.poll(generation) }, 1200L)
        }
        // 离开期间被作废的请求，回到前台后重新发起。
        if (balanceSyncPending) {
            balanceSyncPending = false
            loadCurrentUser()
        }
        if (rechargeCatalogPending) {
            rechargeCatalogPending = false
            loadRechargeCatalog()
        }
        if (paymentConfigPending) {
            paymentConfigPending = false
            loadPaymentConfig()
        }
    }

    override fun onStop() {
        // 离开时作废在途请求，回来后重新发起。
        if (balanceRequest.cancel()) {
            balanceSyncing = false
            balanceSyncPending = true
        }
        if (catalogRequest.cancel()) {
            catalogLoading = false
            rechargeCatalogPending = true
        }
        if (paymentConfigRequest.cancel()) {
            paymentConfigLoading = false
            paymentConfigPending = true
        }
        super.onStop()
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}

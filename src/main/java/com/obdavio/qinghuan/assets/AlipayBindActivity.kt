/*
 * Shows the Alipay verification state fetched from the platform and offers one action button
 * chosen from that state. Every state change goes through the fields and then renderContent, which
 * rebuilds the whole content container. refreshStatus tags each status request with a new
 * generation number and a slot id from ApiRequestSlot, so a result can be checked with
 * isCurrentGeneration before it is used. onStop cancels an in-flight request and marks the screen
 * for a refresh in onResume. onDestroy bumps the generation, so late results no longer match.
 */
package com.obdavio.qinghuan.assets

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.AlipayBindingStatus
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.QinghuanApiClient

import databinding.ActivityBinding

import app.profile.ApiResultHandler2

import app.alipay.AlipayBindingHelper

import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import app.ui.widget.createCardLayout
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.setMarginsDpDefault

import app.callback3.AlipayBindAction

class AlipayBindActivity : AppCompatActivity() {

    lateinit var binding: ActivityBinding
    val apiClient by lazy { QinghuanApiClient(this) }
    val statusHelper = AlipayBindingHelper()
    /**
     * Stays null until a status result is stored; renderContent treats null like a service that is
     * not enabled.
     */
    var bindingStatus: AlipayBindingStatus? = null
    /**
     * Blank means no error; any non-blank text takes priority over the status in the title, body
     * and button.
     */
    var errorMessage = ""
    /**
     * Starts true, so the first render in onCreate already shows the syncing text.
     */
    var syncing = true
    /**
     * While true, addActionButton disables every button, and the ready-state label becomes the
     * in-progress text.
     */
    var busy = false
    var generation = 0
    val requestSlot = ApiRequestSlot()
    var refreshOnResume = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // 清除本机保存的收款信息
        getSharedPreferences("qinghuan_local_assets_v1", MODE_PRIVATE)
            .edit()
            .remove(ASSET_PAYOUT_NAME)
            .remove(ASSET_PAYOUT_ACCOUNT)
            .commit()
        binding.backButton.setOnClickListener { finish() }
        binding.titleView.visibility = View.GONE
        binding.subtitleView.text = "支付宝认证"
        binding.hiddenLabel.visibility = View.GONE
        renderContent()
        refreshStatus()
    }

    override fun onResume() {
        super.onResume()
        if (refreshOnResume) {
            refreshStatus()
        }
    }

    override fun onStop() {
        // 进行中的请求被取消时，回到前台后重新同步
        if (requestSlot.cancel()) {
            // With syncing cleared, a render before the next resume no longer shows the syncing
            // text for the cancelled request.
            syncing = false
            refreshOnResume = true
        }
        super.onStop()
    }

    override fun onDestroy() {
        // A result still in flight carries an older value, so isCurrentGeneration rejects it after
        // destruction.
        generation += 1
        super.onDestroy()
    }

    fun isCurrentGeneration(value: Int): Boolean {
        return value == generation && !isFinishing && !isDestroyed
    }

    fun refreshStatus() {
        refreshOnResume = false
        // Pre-increment: with generation at 3, this request is tagged 4; a second refresh before
        // it returns makes 5, so the first result no longer matches.
        val requestGeneration = ++generation
        syncing = true
        errorMessage = ""
        renderContent()
        val requestId = requestSlot.begin()
        val call = apiClient.alipayBindingStatus(ApiResultHandler2(this, requestId, requestGeneration, 1))
        // Pairs the slot id with the returned call, in the slot that onStop cancels.
        requestSlot.attach(requestId, call)
    }

    fun renderContent() {
        val content = binding.contentContainer
        content.removeAllViews()
        val status = bindingStatus
        val summaryCard = createCardLayout(18, this)
        summaryCard.setBackgroundResource(R.drawable.profile_quick_background)
        summaryCard.addView(createStyledTextViewDefault(
            this,
            if (syncing) {
                "正在同步认证状态"
            } else when {
                // Order decides the text: syncing wins, then an error, then valid before bound, so
                // a status with both valid and bound shows as completed.
                errorMessage.isNotBlank() -> "认证状态同步失败"
                status?.valid == true -> "支付宝官方认证已完成"
                status?.bound == true -> "支付宝认证需要更新"
                status?.ready == true -> "使用支付宝官方认证"
                else -> "支付宝官方认证暂未开放"
            },
            20f,
            "#302832",
            0,
            32
        ))
        val summaryText = createStyledTextViewDefault(
            this,
            if (syncing) {
                "正在从清欢平台读取状态。"
            } else when {
                errorMessage.isNotBlank() -> errorMessage
                status?.valid == true -> "已认证账号 ${status.accountMasked}，实名 ${status.nameMasked}。"
                // Reason codes come in pairs that share one message; any unknown reason falls back
                // to the generic invalid text.
                status?.bound == true -> when (status.reason) {
                    "mobile_mismatch", "mobile_changed" -> "登录手机号已变化，请重新进行支付宝认证。"
                    "identity_mismatch", "identity_changed" -> "平台实名资料已变化，请重新进行支付宝认证。"
                    "service_not_ready" -> "清欢平台支付宝认证参数尚未配置完整。"
                    else -> "原支付宝认证当前无效，请重新认证。"
                }

                status?.ready == true -> "将跳转支付宝客户端授权，清欢不会在本机保存授权码或完整身份资料。"
                // Reached only when the status is not ready: a null or disabled status reads as
                // not enabled, while an enabled but not ready status reads as incomplete
                // configuration.
                status == null || !status.enabled -> "清欢平台尚未启用支付宝官方认证。"
                else -> "清欢平台支付宝认证参数尚未配置完整。"
            },
            14f,
            "#6E6570",
            0,
            48
        )
        summaryText.setPadding(0, 8.dpToPx(), 0, 0)
        summaryCard.addView(summaryText)
        content.addView(summaryCard)

        val disclosureCard = createCardLayout(14, this)
        val disclosureText = createStyledTextViewDefault(
            this,
            "支付宝授权只向清欢平台提交一次性授权码。平台验证支付宝用户标识，并在已获敏感字段权限时核对登录手机号与平台实名；本机不保存授权串、身份证号或支付宝用户标识。",
            15f,
            "#5B5260",
            16,
            16
        )
        disclosureText.minHeight = 112.dpToPx()
        disclosureText.setPadding(14.dpToPx(), 10.dpToPx(), 14.dpToPx(), 10.dpToPx())
        disclosureCard.addView(disclosureText)
        setMarginsDpDefault(disclosureCard, 14, 0, 4)
        content.addView(disclosureCard)

        // Exactly one button is added: an error gives action 1, a ready status gives action 2 with
        // a busy, re-verify or start label, and anything else gives action 3.
        if (errorMessage.isNotBlank()) {
            addActionButton("重新同步", AlipayBindAction(this, 1))
        } else if (status?.ready == true) {
            addActionButton(
                when {
                    busy -> "正在认证…"
                    status.valid -> "重新认证"
                    else -> "前往支付宝认证"
                },
                AlipayBindAction(this, 2)
            )
        } else {
            addActionButton("返回收益页", AlipayBindAction(this, 3))
        }
    }

    fun addActionButton(label: String, action: () -> Any?) {
        binding.contentContainer.addView(
            createGreetButton(this, label) { action() }.apply {
                // The button is only rebuilt on the next renderContent, so a change to busy takes
                // effect only after a render.
                isEnabled = !busy
                alpha = if (busy) 0.62f else 1f
                setMarginsDpDefault(this, 14, 0, 4)
            }
        )
    }

    fun showInfoDialog(title: String, message: String) {
        StyledDialog(
            this,
            DialogSpec(title, message, null, null, -1, null, "知道了", null, null, null, true, true, null)
        ).show()
    }

    /**
     * Truncates toward zero: 14 dp at density 2.625 gives 36.75, stored as 36.
     */
    fun Int.dpToPx(): Int = (this * resources.displayMetrics.density).toInt()

    companion object {
        const val DEFAULT_FLAGS = 0
        private const val ASSET_PAYOUT_NAME = "payout_name"
        private const val ASSET_PAYOUT_ACCOUNT = "payout_account"
    }
}

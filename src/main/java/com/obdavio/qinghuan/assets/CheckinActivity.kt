/*
 * Runs the daily check-in screen, which only opens for sessions whose normalized gender is in a
 * fixed set; any other or missing session finishes the activity at once. The status load goes
 * through CheckinResultCallback tagged LOAD_RESULT, and the claim button hands off to
 * CheckinSupplier with code 2. renderContent rebuilds the container from status, loading, claiming
 * and notice. It picks a loading placeholder, a closed card or the full reward view.
 */
package com.obdavio.qinghuan.assets

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.CheckinStatus
import com.obdavio.qinghuan.network.QinghuanApiClient

import databinding.ActivityBinding

import app.auth.AuthSessionStore

import app.callback3.CheckinResultCallback
import app.callback3.CheckinSupplier

import app.ui.widget.CoverBitmapDrawable
import app.ui.widget.createCardLayout
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextView
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.setMarginsDpDefault

class CheckinActivity : AppCompatActivity() {
    lateinit var binding: ActivityBinding
    val apiClient by lazy { QinghuanApiClient(this) }
    val authClient by lazy { AuthSessionStore(this) }

    /**
     * Null until a load result is stored; null is rendered the same as a disabled check-in.
     */
    var status: CheckinStatus? = null
    var loading = true
    var claiming = false
    /**
     * Blank means nothing to show; otherwise it is appended as the last view in both the closed
     * and the full layout.
     */
    var notice = ""
    var claimRequestId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.backButton.setOnClickListener { finish() }
        binding.titleView.text = "女生专属福利"
        binding.subtitleView.text = "每日签到"
        binding.hiddenLabel.visibility = View.GONE
        // 仅女生账号可进入签到页
        val allowed = setOf("2", "female", "woman", "女", "女生")
        // Trims and lowercases first, so " Female " becomes "female" and passes; a missing
        // session, user or gender yields null, which is not in the set.
        if (authClient.loadSession()?.user?.gender?.trim()?.lowercase() !in allowed) {
            finish()
            // Returning here skips rendering and the status request.
            return
        }
        renderContent()
        loading = true
        renderContent()
        apiClient.checkinStatus(CheckinResultCallback(this, LOAD_RESULT))
    }

    fun addNotice(message: String) {
        val view = createStyledTextViewDefault(this, message, 13f, "#817883", 17, 16)
        view.setPadding(8.dpToPx(), 16.dpToPx(), 8.dpToPx(), 0)
        binding.contentContainer.addView(view)
    }

    fun renderContent() {
        val content = binding.contentContainer
        content.removeAllViews()
        val currentStatus = status
        // This branch returns before status is read, so nothing else, not even the notice, is
        // drawn while loading.
        if (loading) {
            content.addView(createStyledTextViewDefault(this, "正在读取今日签到…", 16f, "#756B78", 17, 16).apply { setPadding(0, 80.dpToPx(), 0, 80.dpToPx()) })
            return
        }
        // Null and disabled share one closed card, and the notice still follows it.
        if (currentStatus == null || !currentStatus.enabled) {
            val disabledCard = createCardLayout(20, this)
            disabledCard.addView(createStyledTextViewDefault(this, "签到暂未开放", 22f, "#4C414E", 0, 32))
            disabledCard.addView(createStyledTextViewDefault(this, "女生每日签到福利将在平台开启后显示。", 13f, "#817883", 0, 48).apply { setPadding(0, 10.dpToPx(), 0, 0) })
            content.addView(disabledCard)
            if (notice.isNotBlank()) {
                addNotice(notice)
            }
            return
        }

        val rewardCard = createCardLayout(20, this).apply {
            background = CoverBitmapDrawable(this@CheckinActivity, R.drawable.profile_wallet_art, 22)
            addView(createStyledTextViewDefault(this@CheckinActivity, "今日签到", 16f, "#FFFFFF", 0, 32))
            addView(createStyledTextViewDefault(
                this@CheckinActivity,
                if (currentStatus.checkedIn) "明天再来领取" else "签到即可领取",
                13f,
                "#FFF7FC",
                0,
                48
            ).apply { setPadding(0, 8.dpToPx(), 0, 12.dpToPx()) })
            addView(createStyledTextView(
                this@CheckinActivity,
                if (currentStatus.checkedIn) "已签到" else "+${currentStatus.claimableGold} 金币",
                34f,
                "#FFFFFF",
                true,
                17
            ))
            addView(createStyledTextViewDefault(this@CheckinActivity, "连续签到 ${currentStatus.consecutiveDays} 天", 12f, "#FFF7FC", 17, 16).apply { setPadding(0, 8.dpToPx(), 0, 0) })
        }
        content.addView(rewardCard)
        content.addView(createStyledTextViewDefault(
            this,
            "金币会直接进入钱包余额",
            12f,
            "#817883",
            17,
            16
        ).apply { setPadding(0, 12.dpToPx(), 0, 0) })
        val claimButton = createGreetButton(
            this,
            when {
                claiming -> "正在领取…"
                currentStatus.checkedIn -> "今日已签到"
                else -> "立即签到"
            }
        ) { CheckinSupplier(this, 2).invoke() }.apply {
            // All three conditions must hold: with claimableGold 0 and no check-in, the label
            // still reads 立即签到, but the button is disabled and dimmed to 0.55.
            isEnabled = !claiming && !currentStatus.checkedIn && currentStatus.claimableGold > 0
            alpha = if (isEnabled) 1f else 0.55f
            setMarginsDpDefault(this, 18, 0, 4)
        }
        content.addView(claimButton)

        // For an empty list, the whole recent section is skipped, heading included.
        if (currentStatus.recent.isNotEmpty()) {
            content.addView(createStyledTextViewDefault(this, "最近签到", 18f, "#302832", 0, 32).apply { setPadding(0, 28.dpToPx(), 0, 8.dpToPx()) })
            val recentCard = createCardLayout(6, this)
            currentStatus.recent.forEachIndexed { index, record ->
                val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
                row.addView(
                    createStyledTextViewDefault(this, record.date, 14f, "#4C414E", 16, 16),
                    LinearLayout.LayoutParams(0, 48.dpToPx(), 1f)
                )
                row.addView(createStyledTextView(this, "+${record.gold} 金币", 14f, "#E84789", true, 16))
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    48.dpToPx()
                )
                // Only rows after the first get a 2 dp top gap, so the card has no leading space.
                if (index > 0) {
                    params.topMargin = 2.dpToPx()
                }
                recentCard.addView(row, params)
            }
            content.addView(recentCard)
        }
        if (notice.isNotBlank()) {
            addNotice(notice)
        }
    }

    /**
     * Same truncating conversion as in the other activity: 8 dp at density 1.5 gives 12 px.
     */
    fun Int.dpToPx(): Int = (this * resources.displayMetrics.density).toInt()

    companion object {
        const val DEFAULT_FLAGS = 0
        private const val LOAD_RESULT = 0
    }
}

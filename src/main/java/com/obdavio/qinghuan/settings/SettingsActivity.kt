/*
 * Builds the settings hub entirely in code: rebuildContent clears the container and adds an intro
 * banner, two cards of rows made by addSettingRow, and a logout button, with sizes converted by
 * dp. Row taps go either to handleItemClick, which opens support, safety, legal or About screens
 * or falls back to a dialog, or to openRoute, which starts the account and safety screens with a
 * mode extra. On every resume the page is rebuilt. A blacklist load starts when the mirror is
 * disabled or the sync time changed, and the syncing and syncFailed flags choose the blacklist
 * row's text.
 */
package com.obdavio.qinghuan.settings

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
import app.auth.AuthSessionStore
import app.auth.LegalLinks
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.support.CustomerServiceActivity
import device.id.DeviceIdProvider
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import app.dispatch.DispatchHolder
import app.callbacks.ReportReason
import databinding.ActivityBinding
import app.settings.AccountSecurityMode
import app.settings.BlacklistController
import app.settings.BlacklistMirrorStore
import app.settings.CountFormatter
import app.settings.SafetyMode
import app.settings.SettingItem
import app.settings.SettingsItemAction
import app.settings.SettingsClickListener
import app.settings.AlertUtils
import app.tasks.CallbackDispatcher

class SettingsActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any view is built; onResume checks isInitialized before touching it.
     */
    lateinit var binding: ActivityBinding
    /**
     * Its value is read as a BlacklistMirrorStore whenever blacklist state is needed, both for the
     * sync check and for the blacklist row's detail.
     */
    lateinit var localSettings: DispatchHolder
    private val store: BlacklistMirrorStore by lazy { BlacklistMirrorStore(this) }
    /**
     * While true, onResume starts no further load and the blacklist row shows 同步中; it takes
     * priority over syncFailed.
     */
    var syncing = false
    /**
     * Cleared when a new load starts; when true and not syncing, the blacklist row shows 同步失败
     * instead of a count.
     */
    var syncFailed = false
    private val sync: BlacklistController by lazy { BlacklistController(this) }
    /** Sends the logout request (DialogClickHandler 7). */
    val apiClient by lazy { QinghuanApiClient(this) }
    /**
     * Captured when the activity is created; onResume compares it with the current
     * AlertUtils.blacklistVersion to detect a changed blacklist.
     */
    var lastBlacklistVersion = AlertUtils.blacklistVersion
    /**
     * Multiplies by screen density and truncates toward zero, e.g. 18 at density 2.75 gives 49.5,
     * returned as 49.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.rootView as LinearLayout)
        // Must exist before rebuildContent runs, because the blacklist row reads its value.
        localSettings = DispatchHolder(this)
        (binding.backButton as TextView).setOnClickListener { finish() }
        (binding.hintView as TextView).visibility = View.GONE
        (binding.titleView as TextView).text = "设置中心"
        (binding.contentContainer as LinearLayout).setPadding(dp(18), dp(18), dp(18), dp(34))
        rebuildContent()
    }
    override fun onResume() {
        super.onResume()
        // Skips all work on a resume where onCreate never set binding.
        if (!this::binding.isInitialized) return
        // Rebuilding on every resume refreshes values that other screens may have changed, such as
        // the blacklist count, the teenager state and the cache size.
        rebuildContent()
        // Reload the blacklist when the local mirror is disabled or out of date
        if (!syncing && (!store.load().synced || lastBlacklistVersion != AlertUtils.blacklistVersion)) {
            // Both flags are set before the rebuild, so the blacklist row reads 同步中 at once rather
            // than a stale count or failure.
            syncing = true
            syncFailed = false
            rebuildContent()
            // The load is given a CallbackDispatcher built from this activity and the value 12.
            sync.load { CallbackDispatcher(this, 12).invoke(it) }
        }
    }
    /**
     * Removes every child first, so repeated calls replace the page instead of appending to it.
     */
    fun rebuildContent() {
        (binding.contentContainer as LinearLayout).removeAllViews()
        (binding.contentContainer as LinearLayout).addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(19), dp(19), dp(19), dp(19)); setBackgroundResource(R.drawable.settings_intro_background); minimumHeight = dp(142)
            // Uses a 48dp icon with 13dp padding, larger than the 40dp icon with 9dp padding used
            // in rows.
            addView(createIcon(R.drawable.ic_ph_gear_pink, true, 48, 13))
            addView(LinearLayout(this@SettingsActivity).apply { orientation = LinearLayout.VERTICAL }.apply {
                addView(TextView(this@SettingsActivity).apply { text = "设置与保护"; setTextColor(Color.parseColor("#4D82C9")); textSize = 14f; setTypeface(typeface, Typeface.BOLD) })
                addView(TextView(this@SettingsActivity).apply { text = "账号与使用设置"; setTextColor(Color.parseColor("#302832")); textSize = 23f; setTypeface(typeface, Typeface.BOLD); setPadding(0, dp(6), 0, dp(5)) })
                addView(TextView(this@SettingsActivity).apply { text = "管理消息通知、隐私安全、账号保护和服务支持。"; setTextColor(Color.parseColor("#6D6470")); textSize = 13.5f })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(14) })
        })
        (binding.contentContainer as LinearLayout).addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundResource(R.drawable.settings_card_background); setPadding(dp(14), 0, dp(14), 0)
            // The title is the card's first child, so addSettingRow adds no divider before the
            // first row and adds one before each later row.
            addView(createSectionTitle("常用设置"))
            addSettingRow(this@SettingsActivity, R.drawable.ic_ph_bell_pink, true, "新消息通知", "") { SettingsItemAction(this@SettingsActivity, 7)() }
            addSettingRow(this@SettingsActivity, R.drawable.ic_ph_shield_blue, false, "隐私设置", "") { SettingsItemAction(this@SettingsActivity, 9)() }
            addSettingRow(this@SettingsActivity, R.drawable.ic_ph_user_pink, true, "账号与安全", "") { openRoute("账号与安全") }
            // A sync in progress wins over a failure, and a count is shown only when neither
            // applies.
            val blacklistDetail = if (syncing) "同步中" else if (syncFailed) "同步失败" else {
                val count = store.load().userIds.size
                // Passes null instead of the entry count when the mirror is disabled, so the
                // formatter gets no number in that case.
                CountFormatter.formatCount(if (store.load().synced) count else null)
            }
            addSettingRow(this@SettingsActivity, R.drawable.ic_ph_x_blue, false, "黑名单", blacklistDetail) { openRoute("黑名单") }
            // This is null when there is no stored session, no user or no flag, and all three show
            // 待同步; false shows no detail.
            val teenagerEnabled = AuthSessionStore(this@SettingsActivity).loadSession()?.user?.teenagerEnabled
            addSettingRow(this@SettingsActivity, R.drawable.ic_ph_shield_pink, true, "青少年模式", when (teenagerEnabled) { true -> "已开启"; false -> ""; null -> "待同步" }) { openRoute("青少年模式") }
            // The cache directory is measured on every rebuild, so the size shown matches the
            // moment the page was last built.
            addSettingRow(this@SettingsActivity, R.drawable.ic_ph_sparkle_blue, false, "存储空间", AlertUtils.formatSize(AlertUtils.directorySize(cacheDir))) { SettingsItemAction(this@SettingsActivity, 1)() }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        (binding.contentContainer as LinearLayout).addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundResource(R.drawable.settings_card_background); setPadding(dp(14), 0, dp(14), 0)
            addView(createSectionTitle("帮助与关于"))
            addSettingRow(this@SettingsActivity, R.drawable.ic_ph_headset_blue, false, "在线客服", "联系清欢在线支持") { handleItemClick(SettingItem("在线客服", "联系清欢在线支持")) }
            addSettingRow(this@SettingsActivity, R.drawable.ic_ph_chat_pink, true, "举报与反馈", "提交举报或意见反馈") { handleItemClick(SettingItem("举报与反馈", "提交举报或意见反馈")) }
            addSettingRow(this@SettingsActivity, R.drawable.ic_ph_shield_pink, true, "服务协议", "") { handleItemClick(SettingItem("服务协议", "")) }
            addSettingRow(this@SettingsActivity, R.drawable.ic_ph_eye_blue, false, "隐私政策", "") { handleItemClick(SettingItem("隐私政策", "")) }
            addSettingRow(this@SettingsActivity, R.drawable.ic_ph_sparkle_pink, true, "关于我们", "") { handleItemClick(SettingItem("关于我们", "")) }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        (binding.contentContainer as LinearLayout).addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER; orientation = LinearLayout.HORIZONTAL; setBackgroundResource(R.drawable.settings_logout_background); minimumHeight = dp(52); contentDescription = "退出登录"; isClickable = true; isFocusable = true
            // Logout taps go to a SettingsClickListener built with this activity and the value 1.
            setOnClickListener(SettingsClickListener(this@SettingsActivity, 1))
            addView(ImageView(this@SettingsActivity).apply { setImageResource(R.drawable.ic_ph_signout_pink); contentDescription = null }, LinearLayout.LayoutParams(dp(18), dp(18)))
            addView(TextView(this@SettingsActivity).apply { text = "退出登录"; setTextColor(Color.parseColor("#C54B63")); textSize = 15.5f; setTypeface(typeface, Typeface.BOLD) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(2) })
        }, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(14) })
    }
    /**
     * Every section header shares this style and a 42dp minimum height.
     */
    fun createSectionTitle(title: String): TextView = TextView(this).apply { text = title; setTextColor(Color.parseColor("#817884")); textSize = 14f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER_VERTICAL; minHeight = dp(42) }
    /**
     * pink picks one of the two icon backgrounds, and the padding applies on all four sides. The
     * icon is square at sizeDp, e.g. 40 with padding 9 leaves 22dp for the drawable.
     */
    fun createIcon(icon: Int, pink: Boolean, sizeDp: Int, paddingDp: Int): ImageView = ImageView(this).apply { setImageResource(icon); setBackgroundResource(if (pink) R.drawable.settings_icon_pink_background else R.drawable.settings_icon_blue_background); setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp)); contentDescription = null; layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)) }
    /**
     * Dispatches on the exact title text. Titles with no case here fall through to a dialog
     * showing the detail followed by a fixed support line, with a 关闭 button.
     */
    fun handleItemClick(item: SettingItem) {
        when (item.title) {
            "在线客服" -> startActivity(Intent(this, CustomerServiceActivity::class.java))
            "举报与反馈" -> DeviceIdProvider.openSafetyCenter(this, ReportReason.FEEDBACK, "", "")
            "服务协议", "隐私政策" -> LegalLinks.openLegalByTitle(this, item.title, null)
            "关于我们" -> startActivity(Intent(this, AboutActivity::class.java))
            else -> StyledDialog(
                this,
                DialogSpec(
                    item.title,
                    item.detail + "\n\n当前提供清欢在线支持。",
                    null,
                    null,
                    -1,
                    null,
                    "关闭",
                    null,
                    null,
                    null,
                    true,
                    true,
                    null
                )
            ).show()
        }
    }
    /**
     * Routes not listed do nothing. 黑名单 and 青少年模式 both open SafetySettingsActivity and differ only
     * in the SafetyMode name put in the mode extra.
     */
    fun openRoute(route: String) {
        when (route) {
            "账号与安全" -> startActivity(
                Intent(this, AccountSecurityActivity::class.java)
                    .putExtra("mode", AccountSecurityMode.OVERVIEW.name)
            )
            "黑名单" -> startActivity(
                Intent(this, SafetySettingsActivity::class.java)
                    .putExtra("mode", SafetyMode.BLACKLIST.name)
            )
            "青少年模式" -> startActivity(
                Intent(this, SafetySettingsActivity::class.java)
                    .putExtra("mode", SafetyMode.TEENAGER.name)
            )
        }
    }
    companion object {
        const val defaultFlag = 0
        /**
         * Adds to a card one clickable row holding an icon, a title, an optional detail and a
         * caret. A divider comes first when the card already holds more than its title.
         */
        fun LinearLayout.addSettingRow(
            activity: SettingsActivity,
            icon: Int,
            pink: Boolean,
            title: String,
            detail: String,
            onClick: () -> Unit
        ) {
            // For example, after the section title childCount is 1, so the first row gets no
            // divider; for the second row it is 2, so a divider goes first.
            if (childCount > 1) {
                addView(
                    View(activity).apply {
                        setBackgroundColor(Color.parseColor("#144C3B52"))
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            activity.dp(1)
                        ).apply {
                            // 51dp equals the 40dp row icon plus the 11dp title margin, so the
                            // divider starts in line with the title text.
                            marginStart = activity.dp(51)
                        }
                    }
                )
            }
            addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = activity.dp(62)
                    isClickable = true
                    isFocusable = true
                    // Blank parts are dropped: 黑名单 with 同步中 reads 黑名单，同步中, while a row with an
                    // empty detail reads only its title.
                    contentDescription = listOf(title, detail)
                        .filter(String::isNotBlank)
                        .joinToString("，")
                    setOnClickListener { onClick() }
                    addView(activity.createIcon(icon, pink, 40, 9))
                    addView(
                        TextView(activity).apply {
                            text = title
                            setTextColor(Color.parseColor("#302832"))
                            textSize = 15.5f
                            setTypeface(typeface, Typeface.BOLD)
                            gravity = Gravity.CENTER_VERTICAL
                        },
                        LinearLayout.LayoutParams(
                            0,
                            activity.dp(62),
                            1f
                        ).apply {
                            // The title takes the leftover width through weight 1 and the full
                            // 62dp row height, which pushes the detail and caret to the right
                            // edge.
                            marginStart = activity.dp(11)
                        }
                    )
                    // Rows with an empty or blank detail get no detail view at all, not an empty
                    // one.
                    if (detail.isNotBlank()) {
                        addView(
                            TextView(activity).apply {
                                text = detail
                                setTextColor(Color.parseColor("#827A85"))
                                textSize = 13f
                                gravity = Gravity.CENTER
                            }
                        )
                    }
                    addView(
                        ImageView(activity).apply {
                            setImageResource(R.drawable.ic_ph_caret_gray)
                            setPadding(
                                activity.dp(14),
                                activity.dp(14),
                                activity.dp(14),
                                activity.dp(14)
                            )
                            contentDescription = null
                            // With 14dp padding on every side, this 44 by 48dp box leaves the
                            // caret image 16 by 20dp.
                            layoutParams = LinearLayout.LayoutParams(
                                activity.dp(44),
                                activity.dp(48)
                            )
                        }
                    )
                }
            )
        }
    }
}

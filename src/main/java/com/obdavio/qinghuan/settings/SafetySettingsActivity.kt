/*
 * Shows one safety settings section (notifications, privacy, blacklist or teenager mode), chosen
 * by the lazily resolved `section`, and keeps it in sync with the server. Each section has its own
 * set of loading, error, submitting and pending-retry flags and its own ApiRequestSlot. Every load
 * or save changes those flags, calls renderSection to rebuild the whole content from them, and
 * sends the request through the slot. onStop cancels requests that are in flight and marks them
 * for retry, and onResume reloads them. The teenager and privacy values are seeded from the stored
 * session and written back to it through the update methods.
 */
package com.obdavio.qinghuan.settings

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.i0_2

import databinding.ActivityBinding

import feed.ApiResultHandler
import app.feed.ClickDispatcher
import app.feed.ImageLoader

import actions.ToggleAction

import app.auth.AuthSessionStore

import sollatix.PersonCache

import callbacks.ResultCallback

import prefs.StringFormatter

import app.tasks.ViewTextUtils

import strings.StringUtils

import app.ui.widget.createActionRow
import app.ui.widget.createCardLayout
import app.ui.widget.createEditTextDefault
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextView
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.createTitleDetailColumn
import app.ui.widget.dpToPx
import app.ui.widget.setMarginsDpDefault

import app.settings.AccountSessionManager
import app.settings.AlertUtils
import app.settings.BlacklistController
import app.settings.DiscoveryService
import app.settings.NotificationSettingChecker
import app.settings.NotificationToggleHandler
import app.settings.PendingNotificationSetting
import app.settings.PinSubmitAction
import app.settings.PrivacySettingsRepository
import app.settings.SafetyClickListener
import app.settings.SafetyLinkClickListener
import app.settings.SafetyMode
import app.settings.SafetyResultHandler
import app.settings.SafetySettingsLambda
import app.settings.SettingsResultCallback

import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.AgreeCallback
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteBlacklistEntry
import com.obdavio.qinghuan.network.RemoteNotificationSetting
import com.obdavio.qinghuan.network.TeenagerModeStatus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All UI state lives in plain mutable fields read by renderSection, so every change must be
 * followed by a renderSection call before it appears on screen.
 */
class SafetySettingsActivity : AppCompatActivity() {
    lateinit var binding: ActivityBinding
    /**
     * Each dependency is resolved on first access from SafetySettingsLambda with its own selector,
     * then cast; a selector that yields a different type throws ClassCastException at that first
     * access.
     */
    val notificationRepository by lazy { SafetySettingsLambda(this, 0).invoke() as DiscoveryService }
    val blacklistRepository by lazy { SafetySettingsLambda(this, 2).invoke() as BlacklistController }
    val privacyRepository by lazy { SafetySettingsLambda(this, 3).invoke() as PrivacySettingsRepository }
    val teenagerRepository by lazy { SafetySettingsLambda(this, 4).invoke() as AccountSessionManager }
    val authStore by lazy { SafetySettingsLambda(this, 5).invoke() as AuthSessionStore }
    val section by lazy { SafetySettingsLambda(this, 6).invoke() as SafetyMode }
    val pinRequired by lazy { SafetySettingsLambda(this, 7).invoke() as Boolean }
    /**
     * Rendered in list order by the blacklist branch of renderSection; when empty, a placeholder
     * card is shown instead.
     */
    val blacklistEntries = mutableListOf<RemoteBlacklistEntry>()
    var blacklistLoading = false; var blacklistError = ""
    var blacklistedCount = 0
    var blacklistLimited = false
    var blacklistPendingRetry = false
    /** Set while a block-state change from the blacklist is with the server; one runs at a time. */
    var blacklistUpdating = false
    var hasResumed = false
    /**
     * Holds the AlertUtils.blacklistVersion value from the last blacklist sync. onResume compares it
     * with the current value to decide whether the blacklist must be reloaded.
     */
    var lastBlacklistVersion = AlertUtils.blacklistVersion
    /**
     * A null hideCityPreference means no confirmed value, and renderSection then shows a retry
     * notice instead of the toggle.
     */
    var privacyLoading = false; var privacyError = ""; var hideCityPreference: Boolean? = null
    var privacySubmitting = false
    var privacyPendingRetry = false
    var notificationLoading = false; var notificationError = ""
    var notificationSetting: RemoteNotificationSetting? = null
    var notificationSubmitting = false
    var notificationsPendingRetry = false
    /**
     * Each slot issues an attempt token from begin() and takes that token with the request handle
     * in attach(). cancel() reports whether something was cancelled, and onStop uses that result
     * to flag a retry.
     */
    val notificationSlot = ApiRequestSlot()
    val privacySlot = ApiRequestSlot()
    val blacklistSlot = ApiRequestSlot()
    val teenagerSlot = ApiRequestSlot()
    var teenagerEnabledPreference: Boolean? = null
    var teenagerLoading = false; var teenagerError = ""; var teenagerStatus: TeenagerModeStatus? = null
    var teenagerSubmitting = false
    var teenagerPendingRetry = false

    /**
     * The content padding of 18/18/18/34 dp is applied once here, because renderSection only swaps
     * child views. Back presses go through a dispatcher callback tied to this activity's
     * lifecycle.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); binding = ActivityBinding.inflate(layoutInflater); setContentView(binding.rootView); binding.titleView.text = section.title; binding.subtitleView.text = section.description; binding.helpView.setOnClickListener(SafetyClickListener(this, 0)); binding.contentContainer.setPadding(dp(18), dp(18), dp(18), dp(34)); onBackPressedDispatcher.addCallback(this, i0_2(this, 5))
    // Both preferences are read from the stored session before the first render, so a known value
    // shows at once while the server load is still running.
    hideCityPreference = authStore.loadSession()?.user?.hideCity
    // Only the displayed section is loaded; the other sections' state stays at its defaults for
    // the life of the activity.
    teenagerEnabledPreference = authStore.loadSession()?.user?.teenagerEnabled; renderSection(); if (section == SafetyMode.NOTIFICATIONS) loadNotifications(); if (section == SafetyMode.BLACKLIST) { loadBlacklist() }; if (section == SafetyMode.PRIVACY) loadPrivacy(); if (section == SafetyMode.TEENAGER) loadTeenagerMode() }
    /**
     * Closing is refused while the teenager section is open and the stored preference says
     * protection is on. The same condition dims helpView in renderSection.
     */
    fun tryFinish() { if (section == SafetyMode.TEENAGER && teenagerEnabledPreference == true) { Toast.makeText(this, "保护模式开启期间，请输入守护密码后退出", Toast.LENGTH_LONG).show(); return }; finish() }
    /**
     * hasResumed is still false during the first resume after onCreate, so that resume does not
     * repeat onCreate's notification load. On later resumes, notifications reload whenever no load
     * or save is running. The other sections reload only after onStop cancelled a request. The
     * blacklist also reloads when AlertUtils.blacklistVersion has moved since the last sync.
     */
    override fun onResume() { super.onResume(); if (!::binding.isInitialized) return; when (section) { SafetyMode.NOTIFICATIONS -> if (notificationsPendingRetry || (hasResumed && !notificationLoading && !notificationSubmitting)) loadNotifications(); SafetyMode.PRIVACY -> if (privacyPendingRetry) loadPrivacy(); SafetyMode.BLACKLIST -> if (blacklistPendingRetry) loadBlacklist(); SafetyMode.TEENAGER -> if (teenagerPendingRetry) loadTeenagerMode() }; hasResumed = true; if (section == SafetyMode.BLACKLIST && !blacklistPendingRetry && lastBlacklistVersion != AlertUtils.blacklistVersion && !blacklistLoading) { lastBlacklistVersion = AlertUtils.blacklistVersion; loadBlacklist() } }
    /**
     * Only loads are cancelled; the submitting flags stay as they are. A cancelled load clears its
     * loading flag so that the next load call is not blocked by its own guard.
     */
    override fun onStop() { if (notificationSlot.cancel()) { notificationLoading = false; notificationsPendingRetry = true }; if (privacySlot.cancel()) { privacyLoading=false; privacyPendingRetry=true }; if (blacklistSlot.cancel()) { blacklistLoading=false; blacklistPendingRetry=true }; if (teenagerSlot.cancel()) { teenagerLoading=false; teenagerPendingRetry=true }; super.onStop() }
    /**
     * The guard drops the call while a load or submission is running. The render runs before the
     * request, so the loading text shows even if the result arrives immediately.
     */
    fun loadTeenagerMode() { if (teenagerLoading || teenagerSubmitting) return; teenagerPendingRetry = false; teenagerLoading = true; teenagerError = ""; renderSection(); val attempt = teenagerSlot.begin()
        val repository = teenagerRepository
        val callback = SafetyResultHandler(this, attempt, 2)
        val userId = repository.currentUserId()
        // Without a signed-in user the request fails locally and no call is made
        val handle = if (userId == null) { callback.invoke(ApiResult.Failure(ApiFailure.Unauthorized())); ApiRequestHandle.NONE } else repository.apiClient.teenagerMode(ApiResultHandler(repository, userId, callback, 12))
        // On the unauthorized path the callback has already run synchronously before this attach,
        // and the slot receives ApiRequestHandle.NONE.
        teenagerSlot.attach(attempt, handle) }
    /**
     * Does nothing without a stored session or user; otherwise it stores a copy of the user with
     * only teenagerEnabled changed.
     */
    fun updateTeenagerEnabled(enabled: Boolean) { val session = authStore.loadSession() ?: return; val user = session.user ?: return; authStore.updateUser(user.copy(teenagerEnabled = enabled)) }
    /**
     * Same pattern as loadTeenagerMode, except that the repository itself checks the user and
     * returns the handle.
     */
    fun loadNotifications() { if (notificationLoading || notificationSubmitting) return; notificationsPendingRetry = false; notificationLoading = true; notificationError = ""; renderSection(); val attempt = notificationSlot.begin(); notificationSlot.attach(attempt, notificationRepository.loadNotificationSettings(SafetyResultHandler(this, attempt, 1))) }
    /**
     * Mirrors loadTeenagerMode: same guard, local unauthorized failure without a network call, and
     * the handle attached to this attempt.
     */
    fun loadPrivacy() { if (privacyLoading || privacySubmitting) return; privacyPendingRetry = false; privacyLoading = true; privacyError = ""; renderSection(); val attempt = privacySlot.begin()
        val repository = privacyRepository
        val callback = SafetyResultHandler(this, attempt, 3)
        val userId = repository.currentUserId()
        val handle = if (userId == null) { callback.invoke(ApiResult.Failure(ApiFailure.Unauthorized())); ApiRequestHandle.NONE } else repository.apiClient.privacySetting(ApiResultHandler(repository, userId, callback, 8))
        privacySlot.attach(attempt, handle) }
    /**
     * Unlike the other loads, this one is guarded only by blacklistLoading, because the blacklist
     * has no submit state here.
     */
    fun loadBlacklist() { if (blacklistLoading) return; blacklistPendingRetry = false; blacklistLoading = true; blacklistError = ""; renderSection(); val attempt = blacklistSlot.begin(); blacklistSlot.attach(attempt, blacklistRepository.load(SafetyResultHandler(this, attempt, 0))) }
    /**
     * Does nothing without a stored session or user; otherwise it stores a copy with only hideCity
     * changed.
     */
    fun updateHideCity(hideCity: Boolean) { val session = authStore.loadSession() ?: return; val user = session.user ?: return; authStore.updateUser(user.copy(hideCity = hideCity)) }
    /**
     * notificationSubmitting is set before any check, so the rejection paths below report only
     * through the callback and do not clear it here.
     */
    fun saveNotificationSetting(setting: RemoteNotificationSetting) { if (notificationSubmitting) return; notificationSubmitting = true; notificationError = ""; renderSection()
        val repository = notificationRepository
        val callback = SettingsResultCallback(this, 0)
        val userId = repository.sessionStore.currentUserId()
        // This failure is reported to the callback directly because the user has not yet been
        // added to DiscoveryService.submittingUsers.
        if (userId == null) { callback.invoke(ApiResult.Failure(ApiFailure.Unauthorized())); return }
        // Only one submission per user may be in flight
        val added = synchronized(DiscoveryService.submitLock) { DiscoveryService.submittingUsers.add(userId) }
        if (!added) { callback.invoke(ApiResult.Failure(ApiFailure.Business(-1, "通知设置正在提交，请稍候"))); return }
        // An unconfirmed earlier request must be retried with its original choice
        val pending = repository.loadPendingSetting(userId)
        // A stored pending request with a different selection blocks the new one. From this point
        // failures go through DiscoveryService.finishSubmit, which receives the user id along with
        // the result.
        if (pending != null && !NotificationSettingChecker.sameSelection(pending.setting, setting)) { DiscoveryService.finishSubmit(userId, ApiResult.Failure(ApiFailure.Business(-1, "上一条通知设置尚未确认，请先重试原选择")), callback); return }
        // Reuses the pending request as it stands. Otherwise it builds one with a fresh lowercased
        // id (Locale.ROOT) and a copy of the setting whose seventh component is set to 0L.
        val request = pending ?: PendingNotificationSetting(StringFormatter.lowercase(Locale.ROOT, "ROOT", StringUtils.newIdString("toString(...)"), Locale.ROOT, "toLowerCase(...)"), setting.copy(setting.component1(), setting.component2(), setting.component3(), setting.component4(), setting.component5(), setting.component6(), 0L))
        // Only a newly built request is persisted. If saving it fails, nothing is sent, so a
        // request is never sent without being recorded first.
        if (pending == null && !repository.pendingStore.savePending(userId, request)) { DiscoveryService.finishSubmit(userId, ApiResult.Failure(ApiFailure.Configuration("无法安全保存通知设置请求")), callback); return }
        // ResultCallback receives the repository, the user id and the request, so the result
        // handling can match the response to this pending entry.
        repository.api.saveNotificationSetting(request.requestId, request.setting, ResultCallback(8, repository, userId, callback, request)) }
    /**
     * Clears and rebuilds every view from the fields above. Each branch for a non-notification
     * section returns early, and only NOTIFICATIONS falls through to the code after the when.
     */
    fun renderSection() {
        binding.contentContainer.removeAllViews(); binding.countView.visibility = View.GONE; binding.helpView.alpha = if (section == SafetyMode.TEENAGER && teenagerEnabledPreference == true) 0.42f else 1f
        when (section) {
            SafetyMode.BLACKLIST -> {
                // The count shows "—" until blacklistLimited confirms the server state, so a zero
                // before confirmation never appears as a real zero.
                binding.countView.visibility = View.VISIBLE; binding.countView.text = if (blacklistLimited) blacklistedCount.toString() else "—"; binding.countView.isClickable=false
                // The branches are tried in order: loading without confirmation, confirmed with
                // zero entries, confirmed with entries (count built by concatWithInt), and
                // otherwise waiting.
                val status = when { blacklistLimited.not() && blacklistLoading -> "正在同步互动边界"; blacklistLimited && blacklistedCount == 0 -> "当前没有受限用户"; blacklistLimited -> ViewTextUtils.joinIntBetween(blacklistedCount, "已限制 ", " 位用户"); else -> "等待服务器确认" }
                binding.contentContainer.addView(createSettingRow(R.drawable.ic_ph_user_pink, status, "被拉黑的用户无法关注你或向你发送消息。"))
                binding.contentContainer.addView(createNoticeView("移出黑名单后，对方可以重新关注你或发起聊天。"))
                if (blacklistEntries.isEmpty()) {
                    // Gravity 17 is Gravity.CENTER.
                    binding.contentContainer.addView(createCardLayout(14, this).apply{ gravity=17; minimumHeight=dp(180); addView(ImageView(context).apply{setImageResource(R.drawable.ic_ph_shield_green); contentDescription=null},LinearLayout.LayoutParams(dp(48),dp(64)))
                        addView(createStyledTextViewDefault(this@SafetySettingsActivity,when{blacklistLoading->"正在读取清欢平台黑名单…"; blacklistError.isNotBlank()->"黑名单加载失败"; blacklistLimited->"暂无黑名单"; else->"尚未同步黑名单"},17f,null,17,8))
                        addView(createStyledTextViewDefault(this@SafetySettingsActivity,when{blacklistLoading->"完整同步后才会更新本地消息拦截镜像"; blacklistError.isNotBlank()->StringUtils.withHint(blacklistError,"\n点击重试"); else->"你可以在聊天设置中加入黑名单"},12f,"#817883",17,16))
                        // The card can be clicked to retry only when no load is running and an
                        // error is stored. The early return skips the list card.
                        isClickable=blacklistLoading.not()&&blacklistError.isNotBlank(); isFocusable=isClickable; setOnClickListener(ClickDispatcher(this,this@SafetySettingsActivity,14))
                    }.apply{setMarginsDpDefault(10,0,4)}); return
                }
                binding.contentContainer.addView(LinearLayout(this).apply{ orientation=LinearLayout.VERTICAL; setBackgroundResource(R.drawable.dynamic_card_background); setPadding(dpToPx(12,this@SafetySettingsActivity),dpToPx(12,this@SafetySettingsActivity),dpToPx(12,this@SafetySettingsActivity),dpToPx(12,this@SafetySettingsActivity))
                    // single() throws unless cachePeople returns exactly one person for the one
                    // entry passed in. Gravity 16 is CENTER_VERTICAL.
                    blacklistEntries.forEach { remote -> val person=PersonCache.cachePeople(listOf(remote.person)).single(); addView(LinearLayout(context).apply{orientation=LinearLayout.HORIZONTAL; gravity=16; minimumHeight=dp(78)
                        addView(ImageView(context).apply{ImageLoader.loadRemoteImage(this@SafetySettingsActivity, this, person.imageUrl, person.imageRes); scaleType=ImageView.ScaleType.CENTER_CROP; setBackgroundResource(R.drawable.dynamic_avatar_circle); clipToOutline=true; contentDescription="${person.displayName}的头像"},LinearLayout.LayoutParams(dp(50),dp(50)))
                        val details=LinearLayout(context).apply{orientation=LinearLayout.VERTICAL; setPadding(dp(12),0,0,0); addView(createStyledTextViewDefault(this@SafetySettingsActivity,person.displayName,15f,null,0,40))}
                        // A blank id becomes "—", so the id part is never dropped by the blank
                        // filter below.
                        val qinghuanId=PersonCache.profileOf(person).numericId.ifBlank{"—"}
                        // Non-blank parts are joined with " · ". For example, id "1234", a blank
                        // subtitle and time label "yesterday" give "清欢号 1234 · yesterday".
                        addView(details,StringFormatter.weightedParams(details,createStyledTextViewDefault(this@SafetySettingsActivity,listOf("清欢号 $qinghuanId",PersonCache.buildSubtitle(person),remote.timeLabel).filter{it.isNotBlank()}.joinToString(" · "),11f,"#817883",0,48),0,-2,1f))
                        // Each row's remove button passes its own RemoteBlacklistEntry to
                        // ClickDispatcher, so a tap acts on that entry only.
                        addView(TextView(context).apply{text="移出";textSize=12f;setTextColor(Color.parseColor("#D63A68"));gravity=17;setTypeface(typeface,Typeface.BOLD);setBackgroundResource(R.drawable.dynamic_more_background);isClickable=true;isFocusable=true;contentDescription="将${person.displayName}移出黑名单";setOnClickListener(ClickDispatcher(this@SafetySettingsActivity,remote,15))},LinearLayout.LayoutParams(dp(72),dp(48)))
                    }) }
                })
                return
            }
            SafetyMode.TEENAGER -> {
                // Locked means the server lock time, in epoch seconds, is later than now. For
                // example, lockedUntilSeconds = now + 600 stays locked for ten more minutes. The
                // count badge appears only when the server reports protection enabled.
                val status=teenagerStatus; val enabled=status?.enabled==true; val locked=status!=null&&status.lockedUntilSeconds>System.currentTimeMillis()/1000; binding.countView.text=if(enabled)"已开启" else ""; binding.countView.visibility=if(enabled)View.VISIBLE else View.GONE; binding.countView.isClickable=false
                // The headline checks enabled first, so a reload that finds protection already on
                // still shows the protection-mode text.
                binding.contentContainer.addView(createSettingRow(R.drawable.ic_ph_shield_pink,when{enabled->"当前处于保护模式"; teenagerLoading->"正在同步保护状态"; status!=null->"给青少年更清晰的边界"; else->"等待服务器确认"},when{enabled&&pinRequired->"重新进入清欢需先验证守护密码；验证后由服务器退出保护模式。"; enabled->"输入开启时设置的密码，由清欢平台验证后才能退出。"; status==null->"本机不会使用旧布尔值或本地 PIN 摘要猜测保护状态。"; else->"开启后由平台限制充值与付费互动，并验证四位守护密码。"}))
                binding.contentContainer.addView(createCardLayout(14,this).apply{ addView(createFeatureRow("01","禁止充值与付费","金币充值、会员购买和付费通话不可用")); addView(createFeatureRow("02","减少敏感互动","夜间陌生人推荐与收费设置将受到限制")); addView(createFeatureRow("03","平台密码守护","PIN 不保存在本机、响应、日志或幂等收据")) },LinearLayout.LayoutParams(-1,-2).apply{topMargin=dp(12)})
                // Without a server status, only a notice is shown. The notice retries on tap
                // unless a load is running, and the PIN controls are not built at all.
                if (status==null) {
                    binding.contentContainer.addView(createNoticeView(when{teenagerLoading->"正在读取清欢平台青少年模式…"; teenagerError.isNotBlank()->StringUtils.withHint(teenagerError,"；轻触重试"); else->"尚未取得清欢平台保护真值"}).apply{isClickable=teenagerLoading.not(); isFocusable=isClickable; setOnClickListener(SafetyLinkClickListener(this,this@SafetySettingsActivity,1))}); binding.contentContainer.addView(createNoticeView("旧本地模式和 PIN 摘要已删除，不会上传或继续生效。")); return
                }
                if(teenagerError.isNotBlank()) binding.contentContainer.addView(createNoticeView("同步提示："+teenagerError))
                // The lock time is converted to milliseconds by multiplying by 1000, then
                // formatted as MM-dd HH:mm. The failed-attempt notice appears only when no lock is
                // active.
                if(locked) binding.contentContainer.addView(createNoticeView("密码尝试已由服务器临时锁定至 "+SimpleDateFormat("MM-dd HH:mm",Locale.CHINA).format(Date(status.lockedUntilSeconds*1000L))+"；本机不能清除或绕过锁定。"))
                else if(status.failedAttempts>0) binding.contentContainer.addView(createNoticeView("服务器记录到 "+status.failedAttempts+" 次失败尝试；继续错误会触发临时锁定。"))
                // LengthFilter caps input at four characters. The field is disabled while a
                // submission is running or the server lock is active.
                val hint="设置四位数字密码"; val code=createEditTextDefault(this,if(enabled)"输入四位密码" else hint,18,0,8).apply{filters=arrayOf<InputFilter>(InputFilter.LengthFilter(4)); transformationMethod=PasswordTransformationMethod.getInstance(); contentDescription="四位数字守护密码"; isEnabled=teenagerSubmitting.not()&&locked.not()}; binding.contentContainer.addView(createTitleDetailColumn(this,if(enabled)"验证四位数字密码" else hint,"")); binding.contentContainer.addView(code)
                // The label priority is submitting, then locked, then enabled. PinSubmitAction
                // gets the lock state, the code field and the enabled flag read at this render.
                binding.contentContainer.addView(createGreetButton(this,when{teenagerSubmitting->"正在等待服务器确认…"; locked->"服务器已临时锁定"; enabled->"验证并退出青少年模式"; else->"开启青少年模式"},PinSubmitAction(this,locked,code,enabled)).apply{setMarginsDpDefault(14,0,4)})
                // The extra row and notice appear only while protection is on, matching the
                // refusal in tryFinish.
                if(enabled) { binding.contentContainer.addView(createActionRow(this,"无法验证？","当前版本不会弱身份重置或绕过密码") { SafetySettingsLambda(this,1).invoke() }); binding.contentContainer.addView(createNoticeView("保护模式开启期间，返回操作已锁定；退出必须由服务器确认。")) }
                return }
            SafetyMode.PRIVACY -> { val hide=hideCityPreference; binding.contentContainer.addView(createDescriptionView("位置信息可见范围")); binding.contentContainer.addView(LinearLayout(this).apply{orientation=LinearLayout.VERTICAL; setBackgroundResource(R.drawable.dynamic_card_background); setPadding(dpToPx(14,this@SafetySettingsActivity),dpToPx(14,this@SafetySettingsActivity),dpToPx(14,this@SafetySettingsActivity),dpToPx(14,this@SafetySettingsActivity))
                setBackgroundResource(R.drawable.settings_card_background)
                // With no confirmed value, the notice retries the privacy load on tap unless a
                // load is running.
                if(hide==null) addView(createNoticeView(when{privacyLoading->"正在读取清欢平台隐私设置…"; privacyError.isNotBlank()->StringUtils.withHint(privacyError,"；轻触重试"); else->"尚未取得清欢平台隐私真值"}).apply{isClickable=privacyLoading.not(); isFocusable=isClickable; setOnClickListener(SafetyLinkClickListener(this,this@SafetySettingsActivity,0))})
                else addView(createToggleRow("隐藏当前城市","开启后，所有公开人物投影都不下发真实城市", hide,privacyLoading.not()&&privacySubmitting.not(),AgreeCallback(this@SafetySettingsActivity,hide,8)))})
                // When the value is unknown, the error already appears inside the retry notice, so
                // it is shown here only when a value is known.
                if(privacyError.isNotBlank()&&hide!=null) binding.contentContainer.addView(createNoticeView("同步提示："+privacyError))
                return }
            SafetyMode.NOTIFICATIONS -> Unit
        }
        // Reached only for NOTIFICATIONS. The local copy lets the smart cast to non-null work
        // after the null check below.
        val setting=notificationSetting
        // While a load is running, a setting already in memory keeps its status text rather than
        // showing the syncing text.
        val status = when { notificationLoading && setting==null->"正在同步通知设置"; setting?.messageEnabled==true->"重要消息会及时提醒"; setting!=null->"新消息提醒已关闭"; else->"等待服务器确认" }
        binding.contentContainer.addView(createSettingRow(R.drawable.ic_ph_bell_pink,status,"声音开关统一控制消息提示音、来电铃声和拨出等待音。"))
        // With no setting, a status card replaces the toggles and is clickable to retry only when
        // an error is stored.
        if(setting==null) { binding.contentContainer.addView(createCardLayout(16,this).apply{setBackgroundResource(R.drawable.settings_card_background); addView(createNoticeView(if(notificationLoading)"正在从清欢平台读取账号通知设置，本地默认值不会作为真值。" else if(notificationError.isNotBlank())StringFormatter.concat("通知设置同步失败：",notificationError,"\n轻触重新同步。") else "尚未取得清欢平台通知设置。")); if(notificationError.isNotBlank()) { isClickable=true; isFocusable=true; setOnClickListener(SafetyClickListener(this@SafetySettingsActivity,1)) }}.apply{setMarginsDpDefault(14,0,4)}); return }
        // A blank error becomes null, so the banner appears only for a real message.
        val unconfirmed = notificationError.ifBlank{null}
        if(unconfirmed!=null) binding.contentContainer.addView(createNoticeView("上次通知设置未确认："+unconfirmed).apply{layoutParams=LinearLayout.LayoutParams(-1,-2).apply{topMargin=dpToPx(10,context);bottomMargin=dpToPx(0,context)}})
        // The pending request is read from the repository's store for the current user, so the
        // retry button survives restarts as long as that store keeps the entry.
        val pending=notificationRepository.sessionStore.currentUserId()?.let(notificationRepository::loadPendingSetting)
        // The button resubmits the stored request and is disabled and dimmed to 0.58 while a
        // submission is running.
        pending?.let{createGreetButton(this,"重试上次通知设置",AgreeCallback(this,it,7)).apply{isEnabled=notificationSubmitting.not(); alpha=if(notificationSubmitting) 0.58f else 1f; setMarginsDpDefault(10,0,4); binding.contentContainer.addView(this)} }
        // Toggles stay locked while a load, a save or an unconfirmed request is outstanding
        val controlsEnabled=notificationLoading.not()&&notificationSubmitting.not()&&notificationRepository.sessionStore.currentUserId()?.let(notificationRepository::loadPendingSetting)==null
        binding.contentContainer.addView(createDescriptionView("消息提醒")); binding.contentContainer.addView(LinearLayout(this).apply{ orientation=LinearLayout.VERTICAL; setBackgroundResource(R.drawable.dynamic_card_background); setPadding(dpToPx(14,this@SafetySettingsActivity),dpToPx(14,this@SafetySettingsActivity),dpToPx(14,this@SafetySettingsActivity),dpToPx(14,this@SafetySettingsActivity))
            setBackgroundResource(R.drawable.settings_card_background)
            // Each toggle's ToggleAction gets the value at render time, and each
            // NotificationToggleHandler gets the whole current setting plus its own field
            // selector.
            val messageEnabled=setting.messageEnabled
            addView(createToggleRow("App 内新消息提醒","",messageEnabled,controlsEnabled,ToggleAction(NotificationToggleHandler(this@SafetySettingsActivity,setting,0),messageEnabled,2)))
            val messageSound=setting.messageSound
            addView(createToggleRow("声音","",messageSound,controlsEnabled,ToggleAction(NotificationToggleHandler(this@SafetySettingsActivity,setting,1),messageSound,2)))
            val vibrationEnabled=setting.vibrationEnabled
            addView(createToggleRow("振动","",vibrationEnabled,controlsEnabled,ToggleAction(NotificationToggleHandler(this@SafetySettingsActivity,setting,2),vibrationEnabled,2))) }) }
    /**
     * The small pink label comes from the current section; the when covers every SafetyMode, so
     * adding a mode requires a label here.
     */
    fun createSettingRow(iconRes:Int,title:String,description:String)=createCardLayout(18,this).apply{setBackgroundResource(R.drawable.settings_intro_background); orientation=LinearLayout.HORIZONTAL;gravity=16;minimumHeight=dp(136);addView(ImageView(this@SafetySettingsActivity).apply{setImageResource(iconRes); setBackgroundResource(R.drawable.settings_icon_pink_background);setPadding(dp(10),dp(10),dp(10),dp(10));contentDescription=null},LinearLayout.LayoutParams(dp(48),dp(48))); val texts=LinearLayout(this@SafetySettingsActivity).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(13),0,0,0);addView(createStyledTextViewDefault(this@SafetySettingsActivity,when(section){SafetyMode.NOTIFICATIONS->"当前通知";SafetyMode.PRIVACY->"隐私保护";SafetyMode.BLACKLIST->"互动边界";SafetyMode.TEENAGER->"青少年保护"},16.25f,"#D92F79",0,32));addView(createStyledTextViewDefault(this@SafetySettingsActivity,title,23.75f,null,0,40).apply{setPadding(0,dp(5),0,dp(4))})}; addView(texts,StringFormatter.weightedParams(texts,createStyledTextViewDefault(this@SafetySettingsActivity,description,16.25f,"#6F6672",0,48),0,-2,1f))}
    /**
     * A disabled row is not clickable or focusable, is dimmed to 0.58, and adds "服务器处理中" to its
     * description; for example, "振动，已开启，服务器处理中". The subtitle switches to the waiting text
     * whenever a privacy or notification submission is running, whichever row this is. The thumb
     * sits at END when on and at START when off.
     */
    fun createToggleRow(title:String,description:String,on:Boolean,enabled:Boolean,action:()->Unit)=LinearLayout(this).apply{orientation=LinearLayout.HORIZONTAL;gravity=16;minimumHeight=dp(68);setPadding(dp(1),dp(12),dp(1),dp(12));setOnClickListener(ClickDispatcher(this,action,16));isClickable=enabled;this.isFocusable=enabled;alpha=if(enabled) 1f else .58f;contentDescription=title+"，"+(if(on)"已开启" else "已关闭")+(if(enabled)"" else "，服务器处理中"); val texts=LinearLayout(this@SafetySettingsActivity).apply{orientation=LinearLayout.VERTICAL;addView(createStyledTextViewDefault(this@SafetySettingsActivity,title,18.75f,null,0,40))}; addView(texts,StringFormatter.weightedParams(texts,createStyledTextViewDefault(this@SafetySettingsActivity,if(privacySubmitting||notificationSubmitting)"正在等待清欢平台确认…" else description,15f,"#7B737E",0,48),0,-2,1f)); addView(FrameLayout(this@SafetySettingsActivity).apply{addView(FrameLayout(this@SafetySettingsActivity).apply{setBackgroundResource(if(on)R.drawable.settings_toggle_on_background else R.drawable.settings_toggle_off_background); addView(View(this@SafetySettingsActivity).apply{setBackgroundResource(R.drawable.settings_toggle_thumb)},FrameLayout.LayoutParams(dp(22),dp(22),(if(on)Gravity.END else Gravity.START)or Gravity.CENTER_VERTICAL).apply{marginStart=dp(3);marginEnd=dp(3)})},FrameLayout.LayoutParams(dp(48),dp(28),Gravity.CENTER))},LinearLayout.LayoutParams(dp(48),dp(44)))}
    /**
     * Gravity 16 centres the text vertically, and the minimum height keeps single-line notices the
     * same size as toggle rows.
     */
    fun createNoticeView(text:String)=createStyledTextViewDefault(this,text,16.25f,"#756D78",16,16).apply{minHeight=dp(68); setPadding(dp(10),dp(8),dp(10),dp(8))}
    fun createDescriptionView(text:String)=TextView(this).apply{setText(text); textSize=17.5f; setTextColor(Color.parseColor("#605766")); gravity=Gravity.CENTER_VERTICAL;setTypeface(typeface,Typeface.BOLD);minHeight=dp(54);setPadding(dp(4),dp(8),dp(4),0)}
    /**
     * The code badge is a fixed 48 dp square, so the two-character codes line up.
     */
    fun createFeatureRow(code:String,title:String,description:String)=LinearLayout(this).apply{orientation=LinearLayout.HORIZONTAL;gravity=16;minimumHeight=dp(68); addView(createStyledTextView(this@SafetySettingsActivity,code,12f,"#D92F79",true,Gravity.CENTER) .apply{setBackgroundResource(R.drawable.profile_quick_background)},LinearLayout.LayoutParams(dp(48),dp(48))); val texts=LinearLayout(this@SafetySettingsActivity).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(10),0,0,0);addView(createStyledTextViewDefault(this@SafetySettingsActivity,title,14f,null,0,40))}; addView(texts,StringFormatter.weightedParams(texts,createStyledTextViewDefault(this@SafetySettingsActivity,description,11f,"#817883",0,48),0,-2,1f))}
    /**
     * The result is truncated, not rounded. For example, dp(18) at density 2.75 is 49.5, which
     * becomes 49.
     */
    fun dp(value:Int)=(value*resources.displayMetrics.density).toInt()
    companion object { const val INITIAL_STATE = 0 }

}

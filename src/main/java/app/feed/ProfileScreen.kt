/*
 * Builds and keeps current the signed-in user's profile page. Construction inflates the layout
 * into a HeaderBinding, paints card backgrounds, wires each entry to a MainActivity navigation
 * method and draws the settings lists. refresh redraws the header and lists from stored profile
 * and session data. For a session proof it may then start a throttled current-user reload and a
 * three-request settings sync. bindUser, onSettingsFailed and the callbacks share requestSeq,
 * generation, requestInFlight and pendingSettings, which decide whether a new request may start
 * and whether a late answer still belongs to the current account.
 */
package app.feed

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.auth.AuthSessionStore
import app.auth.SessionGate
import app.auth.SessionProof
import app.profile.AvatarReviewOverlay
import app.profile.ProfileFormatter
import app.profile.RemoteProfileStore
import app.settings.PhoneFormatter
import app.settings.SocialSettingsStore
import app.settings.VoiceDurationFormatter
import app.social.SharedCounter
import app.ui.binding.HeaderBinding
import app.ui.widget.CoverBitmapDrawable
import app.util3.AppUtils2
import app.view.ViewFinder
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.QinghuanApiClient
import java.math.BigDecimal
import java.math.BigInteger

/**
 * The binding must be built in the first init block, because the later property initialisers and
 * the second init block both read it.
 */
class ProfileScreen(@JvmField val activity: MainActivity) {
  val binding: HeaderBinding

  init {
    // Inflated without a parent, so layout params on the root tag are not applied until rootView
    // is attached somewhere.
    val root = activity.layoutInflater.inflate(R.layout.screen_profile, null, false)
    // Every lookup goes through requireChild, so a layout missing any of these IDs fails here with
    // the resource name rather than later on a click. profileRoot is the root itself cast, so the
    // root must be a ScrollView.
    binding = HeaderBinding(
      root as ScrollView,
      requireChild(root, R.id.accountActions),
      requireChild(root, R.id.editProfile),
      requireChild(root, R.id.fansStat),
      requireChild(root, R.id.followingStat),
      requireChild(root, R.id.inviteEntry),
      requireChild(root, R.id.manageAlbum),
      requireChild(root, R.id.profileAvatar),
      requireChild(root, R.id.profileAvatarFrame),
      requireChild(root, R.id.profileBio),
      requireChild(root, R.id.profileGenderBadge),
      requireChild(root, R.id.profileMeta),
      requireChild(root, R.id.profileName),
      requireChild(root, R.id.profileOnlineStatus),
      root as ScrollView,
      requireChild(root, R.id.profileSummaryCard),
      requireChild(root, R.id.profileVipBadge),
      requireChild(root, R.id.profileVisitorsEntry),
      requireChild(root, R.id.revenueEntry),
      requireChild(root, R.id.socialActions),
      requireChild(root, R.id.verificationEntry),
      requireChild(root, R.id.vipCard),
      requireChild(root, R.id.visitorsStat),
      requireChild(root, R.id.walletCard),
    )
  }

  /**
   * Last rendered name and bio, with placeholder text already substituted; renderProfile
   * overwrites both on each call.
   */
  var nickname = ""
  var bio = ""
  val profileStore = RemoteProfileStore(activity)
  val settingsStore = SocialSettingsStore(activity)
  @JvmField val sessionStore = AuthSessionStore(activity)
  val userStore = SessionGate(activity)
  val apiClient = QinghuanApiClient(activity)
  /**
   * Created on first access in renderProfile, so the overlay exists only once a render actually
   * happens.
   */
  val avatarLoader = lazy {
    AvatarReviewOverlay(activity, binding.profileAvatarFrame, binding.profileAvatar)
  }
  /**
   * Snapshot of SharedCounter.counter. refresh treats any difference as a reason to reload at
   * once, and only bindUser takes a new snapshot.
   */
  var lastLoadTime = SharedCounter.counter
  /**
   * requestSeq numbers current-user reloads and generation numbers settings batches. bindUser
   * raises both, so numbers handed to earlier callbacks no longer match.
   */
  var requestSeq = 0L
  /**
   * Set when a current-user reload starts; while it is true, refresh starts no further reload.
   */
  var requestInFlight = false
  var lastRefreshMillis = 0L
  var generation = 0L
  /**
   * Owner and token that the counters below belong to; null until the first refresh with a session
   * proof.
   */
  var boundUser: SessionProof? = null
  /**
   * Settings requests of the current batch still unanswered; a new batch starts only when this is
   * zero or below.
   */
  var pendingSettings = 0
  var lastSettingsMillis = 0L

  init {
    // These three backgrounds are set once. The verification, visitors and revenue entries are
    // repainted on every render instead, because their art depends on gender.
    binding.walletCard.background = CoverBitmapDrawable(activity, R.drawable.profile_wallet_art, 22)
    binding.vipCard.background = CoverBitmapDrawable(activity, R.drawable.profile_vip_art, 18)
    binding.inviteEntry.background = CoverBitmapDrawable(
      activity,
      R.drawable.profile_invitation_art,
      17
    )
    // Summary card and avatar open the profile manager, the edit button the profile editor. The
    // verification entry opens check-in or verification, profileVisitorsEntry the greeting
    // settings, inviteEntry the invitation and revenueEntry the beauty settings.
    binding.profileSummaryCard.setOnClickListener { activity.openProfileManager() }
    binding.profileAvatar.setOnClickListener { activity.openProfileManager() }
    binding.editProfile.setOnClickListener(ProfileMenuClickListener(this, 6))
    binding.manageAlbum.setOnClickListener { activity.openPhotoAlbum() }
    binding.followingStat.setOnClickListener { activity.openMyFollows() }
    binding.fansStat.setOnClickListener { activity.openMyFans() }
    binding.visitorsStat.setOnClickListener { activity.openVisitors() }
    binding.walletCard.setOnClickListener { activity.openMyWallet() }
    binding.vipCard.setOnClickListener { activity.openVipMembership() }
    binding.verificationEntry.setOnClickListener(ProfileMenuClickListener(this, 0))
    binding.profileVisitorsEntry.setOnClickListener(ProfileMenuClickListener(this, 1))
    binding.inviteEntry.setOnClickListener { activity.openInvitation() }
    binding.revenueEntry.setOnClickListener(ProfileMenuClickListener(this, 3))
    // Only the lists are drawn at construction; the header keeps layout defaults until the first
    // refresh calls renderProfile.
    renderLists()
  }

  fun refresh() {
    // Redrawn from stored data first, so the page shows cached values even when no request starts
    // below.
    renderProfile()
    renderLists()
    val proof = userStore.getSessionProof()
    if (proof != null) {
      val session = sessionStore.loadSession()
      // The stored session is used only when the proof matches it; with no session or a mismatch,
      // no current-user reload is attempted.
      val cachedUser = session?.takeIf { proof.matches(it) }
      if (cachedUser != null) {
        // Runs before the in-flight check, so a new account first clears requestInFlight and
        // zeroes lastRefreshMillis, which makes its first refresh always reload.
        bindUser(proof)
        if (!requestInFlight) {
          val changed = lastLoadTime != SharedCounter.counter
          val now = System.currentTimeMillis()
          // Reload at most every 30 seconds unless the shared counter moved.
          if (changed || now - lastRefreshMillis >= 30_000L) {
            // Example: a reload at now = 100_000 stores that time. A refresh at 120_000 with an
            // unchanged counter is skipped, while one at 130_000 fires with the next seq.
            requestInFlight = true
            val seq = ++requestSeq
            lastRefreshMillis = now
            apiClient.currentUser(RealtimeCallEndHandler(seq, this, proof, cachedUser))
          }
        }
      }
    }
    // Unlike the reload above, the settings sync needs only a proof, not a matching stored
    // session.
    val settingsProof = userStore.getSessionProof()
    if (settingsProof != null) {
      val owner = settingsProof.ownerUserId
      bindUser(settingsProof)
      if (pendingSettings <= 0) {
        val now = System.currentTimeMillis()
        // Syncs after 30 seconds, or whenever any of the three cached flags is unsynced. An
        // unsynced cache therefore retries on every refresh once the previous batch is fully
        // answered.
        if (now - lastSettingsMillis >= 30_000L ||
          !settingsStore.cache.currentStateForLaunchMatching().greetingSynced ||
          !settingsStore.cache.currentStateForLaunchMatching().stealthSynced ||
          !settingsStore.cache.currentStateForLaunchMatching().chargesSynced
        ) {
          lastSettingsMillis = now
          // One per request issued below; onSettingsFailed lowers it by one per failed answer.
          pendingSettings = 3
          val seq = ++generation
          // All three share one generation number; the last argument, 0, 1 or 2, distinguishes the
          // three callbacks.
          apiClient.sollatixSettings(RemoteSettingsCallback(seq, this, settingsProof, owner, 0))
          apiClient.stealthSettings(RemoteSettingsCallback(seq, this, settingsProof, owner, 1))
          apiClient.chargeSettings(RemoteSettingsCallback(seq, this, settingsProof, owner, 2))
        }
      }
    }
  }

  // Counts down the pending settings requests of the current generation.
  fun onSettingsFailed(proof: SessionProof, seq: Long) {
    // Answers from an older batch, or from before an account change, are ignored entirely.
    if (seq != generation) return
    // With an invalid proof the whole batch is abandoned at once, so the next refresh may start a
    // new one.
    if (!userStore.isProofValid(proof)) {
      pendingSettings = 0
      return
    }
    // Clamped so a duplicate failure cannot push the count below zero. The lists are redrawn so
    // rows show the cache's current or waiting subtitles.
    pendingSettings = (pendingSettings - 1).coerceAtLeast(0)
    renderLists()
  }

  // Resets all request state when the signed-in account changes.
  fun bindUser(proof: SessionProof) {
    // Same owner and same token keeps the counters, timers and in-flight work as they are.
    if (boundUser?.ownerUserId == proof.ownerUserId &&
      boundUser?.sessionToken == proof.sessionToken
    ) {
      return
    }
    boundUser = proof
    requestSeq += 1
    generation += 1
    requestInFlight = false
    pendingSettings = 0
    lastRefreshMillis = 0L
    lastSettingsMillis = 0L
    // A fresh snapshot means a counter change made before the switch does not by itself force a
    // reload for the new account.
    lastLoadTime = SharedCounter.counter
  }

  fun renderProfile() {
    val profile = profileStore.loadProfile()
    nickname = profile.name.ifBlank { "昵称未设置" }
    bio = profile.bio.ifBlank { "还没有填写个人介绍。" }
    binding.profileName.text = nickname
    binding.profileBio.text = "个性签名：$bio"
    val age = ProfileFormatter.ageFrom(profile.birthday)?.let { "$it 岁" } ?: "年龄未设置"
    val session = sessionStore.loadSession()
    val user = session?.user
    // Kept nullable to tell unsynced apart from truly offline. Both render as offline, but the
    // accessibility description differs.
    val onlineExplicit = user?.online
    val online = onlineExplicit == true
    binding.profileOnlineStatus.text = if (online) "在线" else "离线"
    binding.profileOnlineStatus.setTextColor(Color.parseColor(if (online) "#16865E" else "#817883"))
    binding.profileOnlineStatus.setBackgroundResource(
      if (online) R.drawable.conversation_status_online else R.drawable.conversation_status_offline
    )
    binding.profileOnlineStatus.contentDescription =
      if (onlineExplicit == null) {
        "平台在线状态尚未同步，暂显示离线"
      } else {
        "平台状态：${binding.profileOnlineStatus.text}"
      }
    ViewFinder.bindGenderBadge(binding.profileGenderBadge, user?.gender)
    // One gender test picks both the verification entry's art and its label, so the two always
    // agree.
    val female = user?.gender.isFemaleGender()
    binding.verificationEntry.background =
      CoverBitmapDrawable(
        activity,
        if (female) R.drawable.profile_checkin_art else R.drawable.profile_verification_art,
        17
      )
    binding.profileVisitorsEntry.background = CoverBitmapDrawable(activity, R.drawable.profile_greeting_art, 17)
    binding.revenueEntry.background = CoverBitmapDrawable(activity, R.drawable.profile_beauty_art, 17)
    binding.verificationEntry.text = if (female) "每日签到\n每日领取金币" else "身份认证\n真实身份保护"
    binding.verificationEntry.contentDescription = if (female) "每日签到" else "身份认证"
    binding.profileVisitorsEntry.text = "招呼与设置\n文字图片与语音"
    binding.profileVisitorsEntry.contentDescription = "招呼与设置"
    binding.revenueEntry.visibility = View.VISIBLE
    binding.revenueEntry.text = "美颜设置\n调整通话美颜"
    binding.revenueEntry.contentDescription = "美颜设置"
    // The ID is shown only when positive; zero, a negative value or a missing user prints a dash.
    binding.profileMeta.text =
      "晴空号 ${user?.id?.takeIf { it > 0L } ?: "—"} · $age · ${ProfileFormatter.hometownLabel(profile.hometown)}"
    binding.profileAvatar.contentDescription = "${nickname}的头像"
    avatarLoader.value.refreshAvatar()
    val vip = user?.vip
    // Styling is applied only when the badge is shown; a hidden badge keeps whatever style it
    // already had.
    binding.profileVipBadge.visibility = if (vip == true) View.VISIBLE else View.GONE
    if (vip == true) {
      binding.profileVipBadge.text = "VIP"
      binding.profileVipBadge.setTextColor(Color.parseColor("#F8D889"))
      binding.profileVipBadge.setTypeface(binding.profileVipBadge.typeface, Typeface.BOLD)
      binding.profileVipBadge.textSize = 10f
      binding.profileVipBadge.gravity = Gravity.CENTER
      binding.profileVipBadge.setBackgroundResource(R.drawable.vip_badge_black_gold)
      binding.profileVipBadge.contentDescription = "VIP会员标识"
    }
    binding.followingStat.text = "${AppUtils2.formatCount(user?.followCount)}\n关注"
    binding.fansStat.text = "${AppUtils2.formatCount(user?.fansCount)}\n粉丝"
    binding.visitorsStat.text = "${AppUtils2.formatCount(user?.visitorCount)}\n访客"
    // Accessibility text uses the companion formatCount, which reports an unsynced count instead
    // of formatting null.
    binding.followingStat.contentDescription = formatCount(user?.followCount, "关注")
    binding.fansStat.contentDescription = formatCount(user?.fansCount, "粉丝")
    binding.visitorsStat.contentDescription = formatCount(user?.visitorCount, "访客")
    val balance = user?.flowerBalance
    // Missing or non-finite balances show a dash, and zero prints as a plain 0. Other values drop
    // trailing zeros and toPlainString avoids exponent form, so 100.0 strips to 1E+2 yet prints
    // 100, and 12.50 prints 12.5.
    val balanceText = balance?.takeIf { it.isFinite() }?.toBigDecimal()
      ?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() }
      ?.toPlainString() ?: "—"
    binding.walletCard.text = "我的钱包\n$balanceText 金币"
    // Covers all three states of the nullable vip flag. When formatDate yields null, an active
    // membership is shown without a date.
    binding.vipCard.text = "VIP 会员\n" + when (user?.vip) {
      true -> AppUtils2.formatDate(user?.vipExpiresAt)?.let { "已开通 · 到期 $it" } ?: "会员已开通"
      false -> "会员尚未开通"
      null -> "状态以晴空平台为准"
    }
  }

  fun renderLists() {
    // Containers are cleared first, so repeated calls replace rows rather than append them.
    binding.socialActions.removeAllViews()
    val session = sessionStore.loadSession()
    val female = session?.user?.gender.isFemaleGender()
    SettingsCategories.privacyItems
      .filterNot { it.title in setOf("身份认证", "聊天收费") && !female }
      .forEachIndexed { index, item ->
      val subtitle =
        if (item.title == "招呼语设置") {
          // Until synced, a waiting label is shown. After that each non-blank part is listed and
          // the separators become 、, so text and image give 文字、图片, and no parts give the
          // no-content label.
          val state = settingsStore.cache.currentStateForLaunchMatching()
          if (!state.greetingSynced) {
            "等待平台同步"
          } else {
            val items = listOfNotNull(
              if (state.greetingText.isNotBlank()) "文字" else null,
              if (state.effectiveGreetingImageUrl.isNotBlank()) "图片" else null,
              if (state.effectiveGreetingVoiceUrl.isNotBlank()) {
                "语音 " + VoiceDurationFormatter.format(state.effectiveGreetingVoiceDuration)
              } else {
                null
              }
            ).joinToString(" · ")
            items.ifBlank { "尚无已审核内容" }.replace(" · ", "、")
          }
        } else if (item.title == "在线状态") {
          val state = settingsStore.cache.currentStateForLaunchMatching()
          // Reduced to a mode string first, then mapped to a label; unknown falls through to the
          // waiting text.
          val mode = if (!state.stealthSynced) {
            "unknown"
          } else if (state.stealth) {
            "stealth"
          } else {
            "online"
          }
          when (mode) {
            "online" -> "当前公开在线"
            "stealth" -> "当前隐身"
            else -> "等待平台同步"
          }
        } else if (item.title == "聊天收费") {
          val current = settingsStore.cache.currentStateForLaunchMatching()
          if (!current.chargesSynced) {
            "等待平台同步"
          } else {
            "文字 ${current.messageCharge} · 语音 ${current.voiceCharge} · 视频 ${current.videoCharge}"
          }
        } else {
          item.subtitle
        }
      binding.socialActions.addView(
        createListRow(
          item.title,
          subtitle,
          index
        ) { activity.openSettingsDetail(item.title, item.subtitle) }
      )
    }
    binding.accountActions.removeAllViews()
    SettingsCategories.supportItems.forEachIndexed { index, item ->
      val subtitle =
        if (item.title == "账号与安全") {
          // A missing mobile number is masked as an empty string.
          PhoneFormatter.mask(sessionStore.loadSession()?.user?.mobile.orEmpty())
        } else {
          item.subtitle
        }
      binding.accountActions.addView(
        createListRow(
          item.title,
          subtitle,
          index
        ) { activity.openSettingsDetail(item.title, item.subtitle) }
      )
    }
  }

  /**
   * Builds one row: icon, then title over subtitle, then a caret. The row is the single click and
   * accessibility target, while both images clear their own descriptions.
   */
  fun createListRow(
    title: String,
    subtitle: String,
    index: Int,
    action: () -> Unit
  ) = LinearLayout(activity).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    minimumHeight = dp(68)
    isClickable = true
    isFocusable = true
    contentDescription = "$title，$subtitle"
    setOnClickListener { action() }
    addView(
      ImageView(activity).apply {
        // Titles not listed get the gear icon.
        setImageResource(
          when (title) {
            "招呼语设置" -> R.drawable.ic_ph_microphone_pink
            "身份认证" -> R.drawable.ic_ph_shield_pink
            "聊天收费" -> R.drawable.ic_ph_wallet_pink
            "在线状态" -> R.drawable.ic_ph_broadcast_pink
            "账号与安全" -> R.drawable.ic_ph_user_pink
            "在线客服" -> R.drawable.ic_ph_headset_pink
            "举报与反馈" -> R.drawable.ic_ph_chat_pink
            "守护关系" -> R.drawable.ic_ph_crown_pink
            else -> R.drawable.ic_ph_gear_pink
          }
        )
        background =
          activity.getDrawable(
            if (index % 2 == 0) R.drawable.profile_list_icon_pink
            else R.drawable.profile_list_icon_blue
          )
        if (index % 2 != 0) setColorFilter(Color.parseColor("#4D84CA"))
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setPadding(dp(10), dp(10), dp(10), dp(10))
        contentDescription = null
      },
      LinearLayout.LayoutParams(dp(42), dp(42))
    )
    addView(
      LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), 0, 0, 0)
        addView(
          TextView(activity).apply {
            text = title
            setTextColor(Color.parseColor("#332C35"))
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
          }
        )
        addView(
          TextView(activity).apply {
            text = subtitle
            setTextColor(Color.parseColor("#817883"))
            textSize = 12f
          }
        )
      },
      LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    )
    addView(
      ImageView(activity).apply {
        setImageResource(R.drawable.ic_ph_caret_gray)
        setPadding(dp(13), dp(15), dp(13), dp(15))
        contentDescription = null
      },
      LinearLayout.LayoutParams(dp(44), dp(48))
    )
  }

  /**
   * Truncates toward zero: 68 at density 2.75 is 187 px.
   */
  fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

  companion object {
    @JvmStatic fun String?.isFemaleGender(): Boolean =
      this?.trim()?.lowercase() in setOf("2", "female", "woman", "女", "女生")

    fun formatCount(count: Int?, label: String): String =
      count?.let { "${AppUtils2.formatCount(it)}个$label" } ?: "${label}数量暂未同步"

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> requireChild(root: View, id: Int): T =
      ViewFinder.findChild(root, id) as T?
        ?: throw NullPointerException(
          "Missing required view with ID: " + root.resources.getResourceName(id)
        )
  }
}

/*
 * Runs a speed-match screen that moves between the MATCHING, MATCHED and FAILED phases and draws
 * each phase into one HeaderBinding. onCreate restores the phase, timer, online count, failure
 * texts and matched person from the saved Bundle. It then either redraws the restored match or
 * calls startSpeedMatch, and it does either only when the signed-in user's teenagerEnabled flag is
 * exactly false. startSpeedMatch resets the shared fields, bumps requestGeneration, posts a
 * one-second task and sends the speedMatch request, while refreshViews reads the same fields to
 * redraw every view. onSaveInstanceState writes the keys that onCreate reads, and onResume
 * re-checks a shown match.
 */
package com.obdavio.qinghuan.match

import sollatix.PersonSubtitles
import sollatix.RecommendationRequestController
import sollatix.SessionStamp
import app.actions.SpeedMatchClickListener
import app.actions.SpeedMatchFactory
import app.actions.SpeedMatchState
import app.actions.ViewAnimationUpdateListener
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthSessionStore
import app.ui.binding.HeaderBinding
import app.call2.CallMode
import app.callback.DialogClickHandler
import callbacks.ActivityCancelListener
import callbacks.ApiResultHandler
import callbacks.ResultHandler
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import app.feed.HomePerson
import app.feed.ImageLoader
import feed.RecommendationStatusCallback
import app.util2.AppUtils
import views.ViewFinder
import app.web.TaskDispatcher
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog

class SpeedMatchActivity : AppCompatActivity() {
    lateinit var binding: HeaderBinding
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The three lazies use the same factory type with different indexes. Their values are later
     * cast to QinghuanApiClient, CallMode and RecommendationRequestController, so each index must
     * keep producing that type.
     */
    val apiClientLazy = lazy(SpeedMatchFactory(this, 0))
    val callModeLazy = lazy(SpeedMatchFactory(this, 1))
    val matchServiceLazy = lazy(SpeedMatchFactory(this, 2))
    var phase = SpeedMatchState.MATCHING
    var failureMessage = ""
    var priceFailure = ""
    var matchedPerson: HomePerson? = null
    var elapsedSeconds = ZERO_VALUE
    var onlineCount = ZERO_VALUE
    /**
     * Each startSpeedMatch takes the next number and passes it with its request. onDestroy also
     * bumps it, so a number held by an earlier request no longer equals the current value.
     */
    var requestGeneration = ZERO_VALUE
    /**
     * Compared with SessionStamp.current in onResume; when the two differ, the shown match is
     * dropped and matching restarts.
     */
    var retryMarker = SessionStamp.current
    /**
     * Posted one second after each start and removed before the next start and on destroy, so at
     * most one copy is pending on mainHandler.
     */
    val timeoutTask = TaskDispatcher(this, 19)

    companion object {
        const val ZERO_VALUE = 0
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val view = layoutInflater.inflate(R.layout.activity_speed_match, null, false)

        // Every child view of the layout is required; the first missing one is reported by its resource name.
        fun requireView(id: Int): View =
            ViewFinder.findChildViewById(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val backButton = requireView(R.id.backButton) as TextView
        val backgroundImage = requireView(R.id.backgroundImage) as ImageView
        val cancelButton = requireView(R.id.cancelButton) as TextView
        val candidateOne = requireView(R.id.candidateOne) as ImageView
        val candidateThree = requireView(R.id.candidateThree) as ImageView
        val candidateTwo = requireView(R.id.candidateTwo) as ImageView
        val currentAvatar = requireView(R.id.currentAvatar) as ImageView
        val headerTitle = requireView(R.id.headerTitle) as TextView
        val matchedAvatar = requireView(R.id.matchedAvatar) as ImageView
        val matchedBio = requireView(R.id.matchedBio) as TextView
        val matchedMeta = requireView(R.id.matchedMeta) as TextView
        val matchedPanel = requireView(R.id.matchedPanel) as ScrollView
        val matchedTitle = requireView(R.id.matchedTitle) as TextView
        val matchingPanel = requireView(R.id.matchingPanel) as ScrollView
        val matchingRipple = requireView(R.id.matchingRipple) as SpeedMatchRippleView
        val matchingSummary = requireView(R.id.matchingSummary) as TextView
        val phaseLabel = requireView(R.id.phaseLabel) as TextView
        val profileButton = requireView(R.id.profileButton) as TextView
        val rematchButton = requireView(R.id.rematchButton) as TextView
        val startCallButton = requireView(R.id.startCallButton) as TextView
        // The inflated root must be a FrameLayout; otherwise this cast throws before binding is
        // assigned.
        val layout = view as FrameLayout
        binding = HeaderBinding(
            layout,
            backButton,
            backgroundImage,
            cancelButton,
            candidateOne,
            candidateThree,
            candidateTwo,
            currentAvatar,
            headerTitle,
            matchedAvatar,
            matchedBio,
            matchedMeta,
            matchedPanel,
            matchedTitle,
            matchingPanel,
            matchingRipple,
            matchingSummary,
            phaseLabel,
            profileButton,
            rematchButton,
            startCallButton
        )
        setContentView(layout)
        // A missing or unrecognised phase name falls back to MATCHING instead of letting valueOf
        // throw.
        val savedPhase = bundle?.getString("phase")?.let { name ->
            runCatching { SpeedMatchState.valueOf(name) }.getOrDefault(SpeedMatchState.MATCHING)
        } ?: SpeedMatchState.MATCHING
        val savedElapsed = bundle?.getInt("elapsed") ?: 0
        val savedOnlineCount = bundle?.getInt("online_count") ?: 0
        val savedFailure = bundle?.getString("failure").orEmpty()
        val savedPriceFailure = bundle?.getString("price_failure").orEmpty()
        val savedPersonId = bundle?.getString("person_id").orEmpty()

        phase = savedPhase
        elapsedSeconds = savedElapsed
        onlineCount = savedOnlineCount
        failureMessage = savedFailure
        priceFailure = savedPriceFailure
        if (savedPersonId.isNotBlank()) {
            matchedPerson = HomePerson(
                personId = savedPersonId,
                displayName = bundle?.getString("person_name").orEmpty(),
                age = bundle?.getInt("person_age") ?: 0,
                city = bundle?.getString("person_city").orEmpty(),
                bio = bundle?.getString("person_bio").orEmpty(),
                online = bundle?.getBoolean("person_online") == true,
                featured = bundle?.getBoolean("person_featured") == true,
                imageUrl = bundle?.getString("person_image_url").orEmpty(),
                messageCharge = bundle?.getInt("person_message_charge", -1)?.takeIf { it >= 0 },
                voiceCharge = bundle?.getInt("person_voice_charge", -1)?.takeIf { it >= 0 },
                videoCharge = bundle?.getInt("person_video_charge", -1)?.takeIf { it >= 0 }
            )
        }
        // MATCHED is kept only when a person id was restored; without a person there is nothing to
        // show, so the screen starts over as MATCHING.
        if (phase == SpeedMatchState.MATCHED && matchedPerson == null) {
            phase = SpeedMatchState.MATCHING
        }
        val me = AuthSessionStore(this).loadSession()?.user
        val teenagerEnabled = me?.teenagerEnabled
        // Only an explicit false continues. A missing session or user yields null and, like true,
        // goes to the dialog branch, where no button listeners are set and no match starts.
        if (teenagerEnabled == false) {
            // The candidate images are hidden and their drawables dropped for every phase.
            for (candidate in listOf(binding.candidateOne, binding.candidateTwo, binding.candidateThree)) {
                candidate.visibility = View.GONE
                candidate.setImageDrawable(null)
            }
            AppUtils.showAvatar(this, binding.currentAvatar)
            AppUtils.showAvatar(this, binding.backgroundImage)
            binding.backButton.setOnClickListener(SpeedMatchClickListener(this, 0))
            binding.cancelButton.setOnClickListener(SpeedMatchClickListener(this, 1))
            binding.rematchButton.setOnClickListener(SpeedMatchClickListener(this, 2))
            binding.profileButton.setOnClickListener(SpeedMatchClickListener(this, 3))
            binding.startCallButton.setOnClickListener(SpeedMatchClickListener(this, 4))
            // A restored MATCHED phase with a person redraws the match and returns without sending
            // a request; MATCHING and FAILED fall through to a new start.
            when (phase) {
                SpeedMatchState.MATCHED -> {
                    val person = matchedPerson
                    if (person != null) {
                        showMatchedPerson(person)
                        refreshViews()
                        return
                    }
                }

                SpeedMatchState.MATCHING,
                SpeedMatchState.FAILED -> Unit
            }
            // A fresh launch or a restored FAILED phase resets the timer to zero. Only a restored
            // MATCHING phase keeps its count, so a rotation at 7 seconds continues from 7.
            startSpeedMatch(bundle == null || phase != SpeedMatchState.MATCHING)
        } else {
            // The wording depends on whether the flag is true or unknown; both cases end at the
            // same single-button dialog.
            val title = if (teenagerEnabled == true) "青少年模式已开启" else "保护状态待同步"
            val message = if (teenagerEnabled == true) {
                "青少年模式下无法使用速配和通话。"
            } else {
                "尚未取得清欢平台青少年模式真值，暂不开放速配和付费通话。"
            }
            StyledDialog(
                this,
                DialogSpec(
                    title,
                    message,
                    null,
                    null,
                    -1,
                    null,
                    "知道了",
                    DialogClickHandler(this, 3),
                    null,
                    null,
                    true,
                    true,
                    ActivityCancelListener(this, 1)
                )
            ).show()
        }
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        // Keys must match those read in onCreate. The person block is written only when
        // matchedPerson is non-null, and person_id doubles as the marker that a person was saved.
        bundle.putString("phase", phase.name)
        bundle.putInt("elapsed", elapsedSeconds)
        bundle.putInt("online_count", onlineCount)
        bundle.putString("failure", failureMessage)
        bundle.putString("price_failure", priceFailure)
        matchedPerson?.let { person ->
            bundle.putString("person_id", person.personId)
            bundle.putString("person_name", person.displayName)
            bundle.putInt("person_age", person.age)
            bundle.putString("person_city", person.city)
            bundle.putString("person_bio", person.bio)
            bundle.putString("person_image_url", person.imageUrl)
            bundle.putBoolean("person_online", person.online)
            bundle.putBoolean("person_featured", person.featured)
            bundle.putInt("person_message_charge", person.messageCharge ?: -1)
            bundle.putInt("person_voice_charge", person.voiceCharge ?: -1)
            bundle.putInt("person_video_charge", person.videoCharge ?: -1)
        }
        super.onSaveInstanceState(bundle)
    }

    override fun onResume() {
        super.onResume()
        // The lateinit check keeps onResume from touching views that onCreate never assigned.
        if (::binding.isInitialized && phase == SpeedMatchState.MATCHED) {
            matchedPerson?.also { person ->
                if (retryMarker != SessionStamp.current) {
                    retryMarker = SessionStamp.current
                    startSpeedMatch(clearPerson = true)
                    return
                }
                val service = matchServiceLazy.value as RecommendationRequestController
                val targetUserId = person.personId
                val callback = ApiResultHandler(this, person, 5)
                val userId = service.userIdProvider.currentUserId()
                // Without a current user, no request is sent, and the handler receives an
                // Unauthorized failure directly.
                if (userId == null) {
                    callback.invoke(ApiResult.Failure(ApiFailure.Unauthorized()))
                    ApiRequestHandle.NONE
                    return
                }
                // The status of the matched person is requested, with the reply routed through
                // ApiResultHandler for that person.
                service.apiClient.recommendationStatus(
                    targetUserId,
                    RecommendationStatusCallback(callback, service, userId, 3)
                )
            }
        }
    }

    override fun onDestroy() {
        // After the bump, any later reply carries an old generation number.
        // removeCallbacksAndMessages(null) clears the pending one-second task and anything else
        // posted on this handler.
        requestGeneration += 1
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Resets the match state and begins a new search. clearPerson only decides whether
     * elapsedSeconds restarts, since matchedPerson is cleared either way.
     */
    fun startSpeedMatch(clearPerson: Boolean) {
        // Removing the previous task first keeps rapid restarts from stacking several one-second
        // tasks.
        mainHandler.removeCallbacks(timeoutTask)
        val generation = ++requestGeneration
        phase = SpeedMatchState.MATCHING
        failureMessage = ""
        priceFailure = ""
        // Results are cleared before the request, so refreshViews shows the matching panel and the
        // price text never uses a previous person.
        matchedPerson = null
        onlineCount = 0
        if (clearPerson) {
            elapsedSeconds = 0
        }
        AppUtils.showAvatar(this, binding.backgroundImage)
        refreshViews()
        mainHandler.postDelayed(timeoutTask, 1_000)
        (apiClientLazy.value as QinghuanApiClient).speedMatch(getCallMode().name, ResultHandler(generation, 2, this))
    }

    fun getCallMode(): CallMode = callModeLazy.value as CallMode

    /**
     * Redraws every view from phase, elapsedSeconds, failureMessage, priceFailure, matchedPerson
     * and the call mode alone, so it can follow any state change.
     */
    fun refreshViews() {
        val matched = phase == SpeedMatchState.MATCHED
        val ripple = binding.matchingRipple
        // A new animator is built only when none is running, so repeated refreshes during MATCHING
        // keep a single ripple. Each cycle goes from 0 to 1 over 1800 ms, and repeatCount -1
        // repeats it indefinitely.
        if (phase == SpeedMatchState.MATCHING) {
            val running = ripple.animator
            if (running == null || !running.isRunning) {
                val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
                animator.duration = 1800L
                animator.repeatCount = -1
                animator.interpolator = LinearInterpolator()
                animator.addUpdateListener(ViewAnimationUpdateListener(ripple, 0))
                animator.start()
                ripple.animator = animator
            }
        } else {
            // Leaving MATCHING stops the animator and resets progress, so the ripple is redrawn in
            // its starting state.
            ripple.animator?.cancel()
            ripple.animator = null
            ripple.progress = 0.0f
            ripple.invalidate()
        }
        binding.headerTitle.text = "${getCallMode().label}速配"
        binding.phaseLabel.text = when (phase) {
            // For example, elapsedSeconds 7 shows "7s", and a negative value shows "0s".
            SpeedMatchState.MATCHING -> "${elapsedSeconds.coerceAtLeast(ZERO_VALUE)}s"
            SpeedMatchState.MATCHED -> "已找到"
            SpeedMatchState.FAILED -> "未完成"
        }
        binding.matchingPanel.visibility = if (matched) View.GONE else View.VISIBLE
        binding.matchedPanel.visibility = if (matched) View.VISIBLE else View.GONE
        binding.backgroundImage.visibility = if (matched) View.VISIBLE else View.GONE
        binding.matchingSummary.text = when (phase) {
            SpeedMatchState.MATCHING -> "正在连接清欢平台 · 匹配成功后再决定是否发起${getCallMode().label}通话"
            SpeedMatchState.MATCHED -> ""
            SpeedMatchState.FAILED -> "$failureMessage\n轻触下方按钮重试。"
        }
        binding.cancelButton.text = if (phase == SpeedMatchState.FAILED) "重新匹配" else "取消匹配"
        binding.cancelButton.contentDescription = binding.cancelButton.text
        // Video mode reads videoCharge and every other mode reads voiceCharge; with no matched
        // person the charge is null.
        val charge = matchedPerson?.let { person -> if (getCallMode() == CallMode.VIDEO) person.videoCharge else person.voiceCharge }
        // A known charge wins, then a recorded sync failure, then the pending text; the content
        // description below follows the same order.
        var price: CharSequence = when {
            charge != null -> "发起${getCallMode().label}通话 · $charge 金币/分钟"
            priceFailure.isNotBlank() -> "发起${getCallMode().label}通话 · 费用同步失败"
            else -> "发起${getCallMode().label}通话 · 正在同步费用"
        }
        val icon: Drawable? = getDrawable(if (getCallMode() == CallMode.VIDEO) R.drawable.ic_video_blue else R.drawable.ic_ph_microphone_pink)
        if (icon != null) {
            // The icon is 17 dp in pixels, for example 51 px at density 3.0, and tint -1 is opaque
            // white.
            val size = (17 * resources.displayMetrics.density).toInt()
            icon.setBounds(0, 0, size, size)
            icon.setTint(-1)
            // The leading space is replaced by the call-mode icon.
            price = SpannableStringBuilder(" ").append(price).apply {
                // 2 is ImageSpan.ALIGN_CENTER and 33 is SPAN_EXCLUSIVE_EXCLUSIVE, applied to the
                // first character only.
                setSpan(ImageSpan(icon, 2), 0, 1, 33)
            }
        }
        binding.startCallButton.text = price
        binding.startCallButton.contentDescription = when {
            charge != null -> "发起${getCallMode().label}通话，对方平台报价每分钟 $charge 金币，通话由清欢平台结算"
            priceFailure.isNotBlank() -> "发起${getCallMode().label}通话，对方费用同步失败，平台将在创建通话时校验"
            else -> "发起${getCallMode().label}通话，对方费用正在同步"
        }
    }

    /**
     * Fills the matched panel from the person; panel visibility is left to refreshViews, which
     * onCreate calls right after this.
     */
    fun showMatchedPerson(person: HomePerson) {
        ImageLoader.loadRemoteImage(this, binding.matchedAvatar, person.imageUrl, person.imageRes)
        // The background uses the same image as the avatar, replacing the user's own avatar that
        // was shown while matching.
        ImageLoader.loadRemoteImage(this, binding.backgroundImage, person.imageUrl, person.imageRes)
        binding.matchedAvatar.contentDescription = "匹配到${person.displayName}"
        binding.matchedTitle.text = "认识一下 ${person.displayName}"
        binding.matchedBio.text = person.bio.ifBlank { "TA 暂时还没有填写自我介绍" }
        val status = if (person.online) "在线" else "离线"
        // The online-count suffix appears only when onlineCount is positive.
        val onlineSuffix = onlineCount.takeIf { it > ZERO_VALUE }?.let { " · $it 人在线" }.orEmpty()
        // Blank parts drop out before joining. For example, a blank subtitle, online status, age
        // 24 and onlineCount 120 give "在线   ·   24 岁 · 120 人在线".
        binding.matchedMeta.text = listOf(PersonSubtitles.buildSubtitle(person), status, "${person.age} 岁")
            .filter { it.isNotBlank() }
            .joinToString("   ·   ") + onlineSuffix
    }
}

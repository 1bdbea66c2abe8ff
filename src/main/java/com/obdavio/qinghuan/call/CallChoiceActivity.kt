/*
 * Shows a dimmed sheet pinned to the bottom of the screen, where the user picks a voice or video
 * call with a cached person and is then sent to CallActivity. onCreate looks the person up in
 * PersonCache by the lazily read personId and finishes at once on a miss. Otherwise it binds the
 * views, shows the cached data and starts a detail request. bindPerson renders the name, online
 * state and both per-minute prices. The two format methods pick price text from the price and
 * syncError, so syncError must be set before bindPerson runs for the failure wording to appear.
 * startCall forwards the person id and mode name, then closes this sheet.
 */
package com.obdavio.qinghuan.call

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBindings
import app.call2.CallMode
import app.call2.ChoiceClickListener
import app.call2.ClientProvider
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.QinghuanApiClient
import app.feed.HomePerson
import app.feed.ImageLoader
import sollatix.PersonCache
import app.tasks.CallbackDispatcher
import databinding.ActivityBinding
import util.StringUtils

class CallChoiceActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate only after the cache hit; reading it before then, or after the early
     * finish, throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityBinding
    val apiClient by lazy(ClientProvider(this, 0) as () -> QinghuanApiClient)
    /**
     * Empty when the starting intent has no "person_id" extra, so onCreate finishes on the cache miss.
     */
    val personId by lazy(ClientProvider(this, 1) as () -> String)
    /**
     * Holds the cached person so refreshPersonInfo can redraw it and startCall can read its id; it
     * is null only until onCreate reaches the cache hit.
     */
    @JvmField var person: HomePerson? = null
    /**
     * Blank means no failure is recorded; any non-blank text switches the fee labels and
     * descriptions from syncing wording to failure wording.
     */
    @JvmField var syncError = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lookup runs before any view exists, so a miss finishes without inflating the layout.
        val personData = PersonCache.getPerson(personId)
        if (personData == null) {
            finish()
            return
        }
        person = personData
        // Inflate the layout and bind its views; a missing view fails fast.
        val view = layoutInflater.inflate(R.layout.activity_call_choice, null, false)
        val backButton = ViewBindings.findChildViewById<TextView>(view, R.id.backButton)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.backButton))
        val onlineStatus = ViewBindings.findChildViewById<TextView>(view, R.id.onlineStatus)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.onlineStatus))
        val personPhoto = ViewBindings.findChildViewById<ImageView>(view, R.id.personPhoto)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.personPhoto))
        val videoChoice = ViewBindings.findChildViewById<LinearLayout>(view, R.id.videoChoice)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.videoChoice))
        val videoFee = ViewBindings.findChildViewById<TextView>(view, R.id.videoFee)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.videoFee))
        val voiceChoice = ViewBindings.findChildViewById<LinearLayout>(view, R.id.voiceChoice)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.voiceChoice))
        val voiceFee = ViewBindings.findChildViewById<TextView>(view, R.id.voiceFee)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.voiceFee))
        // The cast assumes the layout's root is a LinearLayout; any other root type throws
        // ClassCastException here.
        val root = view as LinearLayout
        binding = ActivityBinding(root, backButton, onlineStatus, personPhoto, videoChoice, videoFee, voiceChoice, voiceFee)
        setContentView(root)
        // A transparent window background plus the dim flag makes the activity look like a sheet
        // over the previous screen, and the gravity pins it to the bottom.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = window.attributes.apply { dimAmount = 0.62f }
        window.setGravity(Gravity.BOTTOM)
        // Height is 392 dp converted to pixels and truncated, e.g. at density 2.75 it is 392 ×
        // 2.75 = 1078 px.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (392 * resources.displayMetrics.density).toInt())

        // Each of these handlers is replaced just below by a ChoiceClickListener whose kind is the
        // list index: back 0, voice 1, video 2, voice fee 3, video fee 4.
        binding.videoChoice.setOnClickListener { startCall(CallMode.VIDEO) }
        binding.voiceChoice.setOnClickListener { startCall(CallMode.VOICE) }
        binding.videoFee.setOnClickListener { startCall(CallMode.VIDEO) }
        binding.voiceFee.setOnClickListener { startCall(CallMode.VOICE) }
        binding.backButton.setOnClickListener { finish() }
        // Set again with the first commit's handlers: a fee label retries a failed price sync, as its
        // text says, instead of starting the call.
        listOf(binding.backButton, binding.voiceChoice, binding.videoChoice, binding.voiceFee, binding.videoFee)
            .forEachIndexed { kind, choice -> choice.setOnClickListener(ChoiceClickListener(this, kind)) }
        // Cached values are drawn first so the sheet is filled before any network reply;
        // refreshPersonInfo then redraws and asks for fresh data.
        bindPerson(personData)
        refreshPersonInfo()
    }

    /**
     * Clears syncError and redraws from the held person, so a retry shows the syncing wording
     * again before the detail request is sent with a dispatcher built on this activity.
     */
    fun refreshPersonInfo() {
        syncError = ""
        person?.let(::bindPerson)
        apiClient.personDetail(personId, CallbackDispatcher(this, 22))
    }

    fun bindPerson(person: HomePerson) {
        val personName = person.displayName
        val online = person.online
        val voicePrice = person.voiceCharge
        val videoPrice = person.videoCharge
        val personImage = person.imageUrl
        val personImageRes = person.imageRes
        ImageLoader.loadRemoteImage(
            context = this,
            target = binding.personPhoto,
            imageUrl = personImage,
            defaultAppearance = personImageRes
        )
        // Clipping to the view's outline makes the photo follow the outline shape of its view.
        binding.personPhoto.clipToOutline = true
        binding.personPhoto.contentDescription = "${personName}的通话背景"
        binding.onlineStatus.text = StringUtils.withStatus(personName, if (online) "当前在线" else "当前离线")
        binding.onlineStatus.setTextColor(Color.parseColor(if (online) "#85D7BD" else "#C4BFC7"))
        // Both fee labels and both choice descriptions read the same price and syncError, e.g. a
        // voiceCharge of 30 gives "30 金币/分钟", while null gives the syncing or failure text.
        binding.voiceFee.text = formatFeeRate(voicePrice)
        binding.videoFee.text = formatFeeRate(videoPrice)
        binding.voiceChoice.contentDescription = "选择语音通话，${formatPlatformQuote(voicePrice)}，通话由清欢平台创建和结算"
        binding.videoChoice.contentDescription = "选择视频通话，${formatPlatformQuote(videoPrice)}，通话由清欢平台创建和结算"
    }

    /**
     * requireNotNull(person) throws IllegalStateException if person is null; the click handlers
     * exist only after onCreate has set it.
     */
    fun startCall(mode: CallMode) {
        startActivity(
            Intent(this, CallActivity::class.java)
                .putExtra("person_id", requireNotNull(person).personId)
                .putExtra("mode", mode.name)
        )
        // Finishing here means returning from the call does not reopen this sheet.
        finish()
    }

    /**
     * A null price with a blank syncError means no failure has been recorded, so the text says the
     * fee is syncing; a non-blank syncError gives the failed wording.
     */
    fun formatPlatformQuote(price: Int?): String {
        return if (price != null) "平台报价每分钟 $price 金币"
        else if (syncError.isBlank()) "对方费用正在同步" else "对方费用同步失败"
    }

    /**
     * Same three-way choice as formatPlatformQuote, but in shorter form for the visible label, and
     * the failure text adds a tap-to-retry hint.
     */
    fun formatFeeRate(price: Int?): String {
        return if (price != null) "$price 金币/分钟"
        else if (syncError.isBlank()) "正在同步对方费用" else "对方费用同步失败 · 轻触重试"
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}

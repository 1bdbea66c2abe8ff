/*
 * Runs one voice or video call screen. onCreate reads the extras, builds the views, registers the
 * permission launcher and a receiver for the foreground-service broadcasts, reuses or creates the
 * RealtimeCallController held by the RealtimeCallViewModel, and picks a start path. callState
 * usually moves from RINGING or INCOMING through CONNECTING and CONNECTED to ENDED, and updateUi
 * and updateControls redraw the screen from it. Every timer and animation is posted to
 * mainHandler, so removeCallbacksAndMessages(null) in exitCall, showCallEnded and onDestroy
 * cancels them all at once. joinCall registers the call in CallServiceRegistry before starting
 * CallForegroundService, and onDestroy releases the controller only when that registry does not
 * mark the service as its owner.
 */
package com.obdavio.qinghuan.call

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import app.auth.AuthSessionStore
import app.call2.CallActivityControlClick
import app.call2.CallActivityDelayedAction
import app.call2.CallActivityDialogClick
import app.call2.CallActivityLazyValue
import app.call2.CallActivityTracker
import app.call2.CallDialingRunnable
import app.call2.CallEntry
import app.call2.CallErrorInfo
import app.call2.CallListener
import app.call2.CallMode
import app.call2.CallReadiness
import app.call2.CallServiceRegistry
import app.call2.CallState
import app.call2.KeyguardDismissHandler
import app.call2.NetworkState
import app.call2.RealtimeCallController
import app.call2.RealtimeCallViewModel
import app.call2.label
import app.callback.CallbackAdapter
import app.feed.HomePerson
import app.profile.ApiResultHandler2
import app.service.stopCallForegroundService
import app.startup.EventReceiver
import app.ui.binding.CallActivityBinding
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import callbacks.GiftOverlayQueue
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RealtimeCall
import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * The voice or video call screen. Hosts the call helpers of app/call2 (listener, clicks, delayed
 * actions) and the RealtimeCallController that talks to the server and the TRTC room.
 * Extras: person_id, mode (VOICE|VIDEO), realtime_room_id (an existing call), realtime_launch_id,
 * incoming_scene, foreground_return, recovered_realtime, answer_incoming_immediately.
 */
class CallActivity : AppCompatActivity() {
    /**
     * Set in buildViews. It stays uninitialized when onCreate finishes early because person_id is
     * blank, which is why updateUi and updateControls check it first.
     */
    lateinit var binding: CallActivityBinding
    /**
     * Handler on the main looper that carries the ring timeout, the duration ticker, the dialing
     * animation and every delayed action.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only a placeholder; onCreate replaces it before the first updateUi.
     */
    @JvmField var callState = CallState.RINGING
    @JvmField var connectionState = NetworkState.STABLE
    /**
     * Shown by statusLine as mm:ss while connected; for example, 125 is shown as 02:05.
     */
    @JvmField var activeSeconds = 0
    /**
     * Set by updateUi when it posts the dialing animation, so the animation is not posted again
     * while the flag stays set.
     */
    @JvmField var dialingAnimating = false
    @JvmField var dialingDots = 0
    /**
     * Set on the first tick after the call connects, so CallDialingRunnable(this, 1) is posted
     * once rather than every second.
     */
    @JvmField var connectionCheckPosted = false
    /**
     * Keeps answerCall from calling requestDismissKeyguard more than once. answerAfterPermission
     * records that an answer is waiting for the keyguard to be dismissed.
     */
    @JvmField var keyguardDismissRequested = false
    @JvmField var answerAfterPermission = false

    /**
     * Property view over connectionState; statusLine reads it to show the reconnecting text.
     */
    var networkState: NetworkState
        get() = connectionState
        set(value) { connectionState = value }
    /**
     * Property view over activeSeconds.
     */
    var elapsedSeconds: Int
        get() = activeSeconds
        set(value) { activeSeconds = value }
    /**
     * Copied from the server call in showCall.
     */
    var serverActiveSeconds = 0

    /**
     * Resolved on first use. A blank value switches usesRealtime on; any other value runs the
     * local scenario.
     */
    private val scenario by lazy { CallActivityLazyValue(this, 0).invoke() as String }
    val apiClient by lazy { CallActivityLazyValue(this, 1).invoke() as QinghuanApiClient }
    private val listener by lazy { CallActivityLazyValue(this, 2).invoke() as CallListener }
    private val viewModel by lazy { CallActivityLazyValue(this, 4).invoke() as RealtimeCallViewModel }
    private val mode by lazy { CallActivityLazyValue(this, 5).invoke() as CallMode }
    val sessionStore by lazy { AuthSessionStore(this) }

    /** Calls go through the server and TRTC unless a QA scenario is given. */
    val usesRealtime: Boolean get() = scenario.isBlank()
    /**
     * Assigned in onCreate after buildViews. resetCallState and onDestroy check isInitialized
     * because an early finish never assigns it.
     */
    lateinit var realtimeController: RealtimeCallController

    var personId = ""
    var roomId = ""
    var call: RealtimeCall? = null
    /**
     * Prefers the call this screen stored itself and otherwise falls back to the controller's
     * call.
     */
    val currentCall: RealtimeCall? get() = call ?: realtimeController.currentCall
    var incoming = false
    var realtimeRoomId = ""
    var realtimeToken = ""
    var realtimeUrl = ""
    /**
     * Room ids that joinCall and resetCallState rely on. pendingStartRoomId marks a service start
     * in flight for that room, and foregroundRoomId makes joinCall start the media directly.
     */
    var pendingConnectRoomId = ""
    var dismissed = false
    var micMuted = false
    var speakerOn = true
    var frontCamera = true
    var controlsVisible = true
    var minimizeRequested = false
    var recheckEnabled = true
    var resumePending = false
    var pendingStartRoomId = ""
    var pendingRoomId = ""
    var foregroundRoomId = ""
    /**
     * Holds the action withCallPermissions stored while the permission dialog is showing.
     */
    var pendingCallAction: (() -> Unit)? = null
    /**
     * Increased on each recheckConnection and passed to ApiResultHandler2 together with the
     * request.
     */
    var currentRequestId = 0
    var chatLoading = false
    val seenMessageIds = HashSet<String>()
    lateinit var callGiftPlayer: GiftOverlayQueue
    /**
     * Epoch seconds taken in onCreate and handed to the chat-history handler with each recheck.
     */
    private var callStartedAtSeconds = 0L
    /**
     * Set when answerCall runs before the existing call has loaded. loadExistingCall answers the
     * call once the ringing state is known.
     */
    private var answerRequested = false
    private var foregroundReceiver: EventReceiver? = null
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var remoteVideo: TXCloudVideoView
    private lateinit var localVideo: TXCloudVideoView
    private lateinit var controlRow: LinearLayout
    private lateinit var answerButton: Button
    private lateinit var muteButton: Button
    private lateinit var speakerButton: Button
    private lateinit var cameraButton: Button
    /**
     * Reposts itself every second while the call is CONNECTED and stops as soon as the state
     * changes. The ticker does not change activeSeconds itself.
     */
    private val durationTicker = object : Runnable {
        override fun run() {
            if (callState != CallState.CONNECTED) return
            if (!connectionCheckPosted) {
                connectionCheckPosted = true
                mainHandler.post(CallDialingRunnable(this@CallActivity, 1))
            }
            mainHandler.postDelayed(this, 1_000L)
        }
    }

    /**
     * Reads the extras, sets up views, permissions, controller and receiver, chooses how the call
     * starts, and arms the ring timeout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so the blank check below covers both missing
        // and empty values.
        personId = intent.getStringExtra("person_id").orEmpty()
        realtimeRoomId = intent.getStringExtra("realtime_room_id").orEmpty()
        incoming = intent.getBooleanExtra("incoming_scene", false)
        // Recorded before the early return, in whole seconds.
        callStartedAtSeconds = System.currentTimeMillis() / 1000L
        // Without a person the screen cannot call anyone. It shows "call target does not exist"
        // and finishes before any view, controller or receiver exists.
        if (personId.isBlank()) {
            Toast.makeText(this, "通话对象不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Only incoming calls wake the screen and show above the lock screen.
        if (incoming) showOverLockScreen()
        // Keeps the display on for the whole call; clearWindowFlags removes this flag when the
        // call ends.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must come before the controller is wired, because it creates localVideo and remoteVideo.
        buildViews()
        // The launcher has to be registered in onCreate, before the activity is started, as the
        // Activity Result API requires. CallbackAdapter receives the grant map.
        val permissionResult = CallbackAdapter(this, 10)
        // Registered here, before any path below can call withCallPermissions.
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionResult.onActivityResult(it) }
        // Reuses the controller kept in the ViewModel, so a recreated activity does not start a
        // second call. A new controller is created only when none is stored.
        realtimeController = viewModel.controller ?: RealtimeCallController(this, mode, personId, listener).also { viewModel.controller = it }
        // Attaches this screen's video views to the controller; onDestroy detaches them again.
        realtimeController.localView = localVideo
        realtimeController.remoteView = remoteVideo
        // Receives the foreground-start confirmed and failed actions. It is registered as not
        // exported, so only this app's broadcasts reach it, and it is unregistered in onDestroy.
        foregroundReceiver = EventReceiver(this, 10).also { receiver ->
            val filter = IntentFilter().apply {
                addAction("com.obdavio.qinghuan.call.FOREGROUND_START_CONFIRMED")
                addAction("com.obdavio.qinghuan.call.FOREGROUND_START_FAILED")
            }
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        // Incoming calls start as INCOMING. A given room id means an existing call, so it starts
        // as CONNECTING. Everything else is a new outgoing call that starts as RINGING.
        callState = if (incoming) CallState.INCOMING else if (realtimeRoomId.isNotBlank()) CallState.CONNECTING else CallState.RINGING
        // Draws the initial state before any network result arrives.
        updateUi()
        val existing = realtimeController.currentCall
        // The first matching case wins. A call already held by the controller is handled through
        // the listener. Next comes the QA scenario, then an existing room loaded from the server.
        // Only a new outgoing call asks for permissions first.
        when {
            existing != null -> listener.onCallEnded(existing)
            !usesRealtime -> startScenario()
            realtimeRoomId.isNotBlank() -> loadExistingCall(realtimeRoomId)
            else -> withCallPermissions { startOutgoingCall() }
        }
        // If the call is still loading, answerCall only sets answerRequested, and loadExistingCall
        // answers later.
        if (incoming && intent.getBooleanExtra("answer_incoming_immediately", false)) answerCall()
        // The ring timeout is armed only while nobody has answered yet, and only after
        // RING_TIMEOUT_MS (60 s).
        if (callState == CallState.RINGING || callState == CallState.INCOMING) {
            mainHandler.postDelayed(CallActivityDelayedAction(this, 3), RING_TIMEOUT_MS)
        }
    }

    /**
     * Builds the screen in layers: remote video at the back, then the bound layout, then the local
     * preview, then the gift layer on top.
     */
    private fun buildViews() {
        val callBinding = CallActivityBinding.inflate(layoutInflater)
        binding = callBinding
        // Both video views start hidden. updateControls shows the local preview only for a video
        // call that has a media session.
        remoteVideo = TXCloudVideoView(this).apply { visibility = View.GONE }
        localVideo = TXCloudVideoView(this).apply { visibility = View.GONE }
        val giftLayer = FrameLayout(this)
        val frame = FrameLayout(this).apply {
            addView(remoteVideo, FrameLayout.LayoutParams(-1, -1))
            addView(callBinding.root, FrameLayout.LayoutParams(-1, -1))
            // The local preview is 108 by 160 dp, pinned to the top end corner with a 96 dp top
            // margin and a 16 dp end margin.
            addView(localVideo, FrameLayout.LayoutParams(dp(108), dp(160), Gravity.TOP or Gravity.END).apply {
                topMargin = dp(96)
                marginEnd = dp(16)
            })
            addView(giftLayer, FrameLayout.LayoutParams(-1, -1))
            // A tap anywhere on the frame goes to control handler 9.
            setOnClickListener(CallActivityControlClick(this@CallActivity, 9))
        }
        // The bound root is made transparent so the remote video behind it shows through; the
        // frame itself supplies the dark background.
        callBinding.root.setBackgroundColor(0x00000000)
        frame.setBackgroundColor(0xFF2B2B2B.toInt())
        // Must exist before controlButton is called, because each button adds itself to this row.
        controlRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        // Each index selects the handler CallActivityControlClick runs for that button. Only the
        // buttons whose text or visibility changes later are kept in fields.
        muteButton = controlButton("静音", 4)
        speakerButton = controlButton("免提", 5)
        cameraButton = controlButton("翻转", 6)
        controlButton("礼物", 7)
        controlButton("缩小", 0)
        controlButton("检查", 1)
        answerButton = controlButton("接听", 8)
        controlButton("拒绝", 3)
        // Inserts the row at the action button's current position, which places it just above that
        // button.
        callBinding.root.addView(controlRow, callBinding.root.indexOfChild(callBinding.actionButton))
        // The main button answers while the call is INCOMING; in every other state it goes to
        // control handler 2.
        callBinding.actionButton.setOnClickListener {
            if (callState == CallState.INCOMING) answerCall() else CallActivityControlClick(this, 2).onClick(it)
        }
        // The gift overlay queue draws into the topmost layer, above video and controls.
        callGiftPlayer = GiftOverlayQueue(this, giftLayer)
        setContentView(frame)
    }

    /**
     * Creates a button that keeps its label's case, wires its click to the given index and appends
     * it to controlRow. Weight 1 with zero width gives every button an equal share of the row.
     */
    private fun controlButton(label: String, index: Int): Button = Button(this).apply {
        text = label
        isAllCaps = false
        setOnClickListener(CallActivityControlClick(this@CallActivity, index))
        controlRow.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * Converts dp to pixels and truncates the result. At a density of 2.75, dp(108) gives 297.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * API 27 and above use the activity methods; older versions use the equivalent window flags.
     */
    private fun showOverLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    /**
     * Undoes showOverLockScreen and the keep-screen-on flag; showCallEnded calls it.
     */
    fun clearWindowFlags() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    // ---- permissions ----

    private fun requiredPermissions(): Array<String> =
        if (callMode() == CallMode.VIDEO) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        else arrayOf(Manifest.permission.RECORD_AUDIO)

    /** Runs [action] once the microphone (and for video the camera) is granted; CallbackAdapter runs it. */
    private fun withCallPermissions(action: () -> Unit) {
        // Only the permissions that are not yet granted are requested.
        val missing = requiredPermissions().filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // With every permission already granted, the action runs immediately and no dialog is
        // shown.
        if (missing.isEmpty()) {
            action()
            return
        }
        // The action is kept until the permission result arrives through CallbackAdapter.
        pendingCallAction = action
        permissionLauncher.launch(missing.toTypedArray())
    }

    // ---- call flow ----

    private fun startOutgoingCall() {
        // Sets the state and redraws before the controller starts, so the dialing animation begins
        // at once.
        callState = CallState.RINGING
        updateUi()
        realtimeController.startOutgoing()
    }

    /** Incoming, recovered or returning call: the room is known, its state is asked from the server. */
    private fun loadExistingCall(roomId: String) {
        // Stored first so that resetCallState can cancel a pending service start for this room
        // even if the request fails.
        this.roomId = roomId
        apiClient.realtimeCallStatus(roomId) { result ->
            if (isFinishing || isDestroyed) return@realtimeCallStatus
            when (result) {
                is ApiResult.Success -> {
                    val call = result.value
                    // A call that has already ended is only shown as ended and is never attached
                    // to the controller.
                    if (call.ended) {
                        applyCallState(call)
                        this.call = call
                        showCallEnded(call)
                    } else {
                        // Any call that has not ended is attached. Accepted calls join the media.
                        // Ringing calls seen by the callee become INCOMING and are answered if an
                        // answer was asked for earlier. Any other state is left as it is.
                        realtimeController.attachCall(call)
                        if (call.accepted) {
                            joinCall(call)
                        } else if (incoming && call.state == "ringing") {
                            callState = CallState.INCOMING
                            updateUi()
                            if (answerRequested) answerCall()
                        }
                    }
                }
                is ApiResult.Failure -> showError(CallErrorInfo("通话不可用", result.error.userMessage))
            }
        }
    }

    /** A QA scenario runs the screen's stages without a server: ringing, connecting, connected. */
    private fun startScenario() {
        // Outgoing scenarios move on after 1.5 s; incoming scenarios wait for answerCall.
        callState = if (incoming) CallState.INCOMING else CallState.RINGING
        updateUi()
        if (!incoming) mainHandler.postDelayed(CallActivityDelayedAction(this, 1), 1_500L)
    }

    /**
     * Answers an incoming call in three steps: wait for the call to load, get the keyguard
     * dismissed, get permissions, and then accept.
     */
    fun answerCall() {
        // Only an INCOMING call can be answered; repeated taps in any other state do nothing.
        if (callState != CallState.INCOMING) return
        if (usesRealtime && realtimeController.currentCall == null) {
            // The call is still being loaded; it is answered once it is there.
            answerRequested = true
            return
        }
        // The call is present, so an earlier deferred request is now satisfied.
        answerRequested = false
        val keyguard = getSystemService(KeyguardManager::class.java)
        // On API 26 and above a locked device first asks the system to dismiss the keyguard; the
        // answer stops here until that is done.
        if (keyguard != null && keyguard.isKeyguardLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            answerAfterPermission = true
            if (!keyguardDismissRequested) {
                keyguardDismissRequested = true
                keyguard.requestDismissKeyguard(this, KeyguardDismissHandler(this))
            }
            return
        }
        // The keyguard is not in the way, so no answer is waiting on it any longer.
        answerAfterPermission = false
        // The state moves to CONNECTING only after permissions are granted. A realtime call is
        // accepted through the controller; a scenario moves on after 750 ms.
        withCallPermissions {
            callState = CallState.CONNECTING
            updateUi()
            if (usesRealtime) realtimeController.accept()
            else mainHandler.postDelayed(CallActivityDelayedAction(this, 8), 750L)
        }
    }

    /**
     * Ends the call in the way that fits its state and kind.
     */
    fun hangUp() {
        // A call that has already ended only needs the screen closed.
        if (callState == CallState.ENDED) {
            exitCall()
            return
        }
        // A scenario has no server side, so it ends and closes at once.
        if (!usesRealtime) {
            callState = CallState.ENDED
            updateUi()
            exitCall()
            return
        }
        // Shows "ending call" while the controller ends the call.
        binding.statusText.text = "正在结束通话…"
        realtimeController.hangUp()
        // If the controller has already released with no call left, the screen can close at once.
        // The fallback below still runs either way.
        if (realtimeController.currentCall == null && realtimeController.released) exitCall()
        // If the server does not confirm in time, the screen closes anyway; recovery checks it later.
        mainHandler.postDelayed(CallActivityDelayedAction(this, 9), END_CONFIRM_TIMEOUT_MS)
    }

    /**
     * Closes the screen after cancelling everything posted on mainHandler.
     */
    fun exitCall() {
        mainHandler.removeCallbacksAndMessages(null)
        // The service is stopped and the pending state cleared only for an ended or released call.
        // A live call keeps its service and registry state while the screen finishes.
        if (callState == CallState.ENDED || realtimeController.released) {
            stopCallForegroundService(true)
            resetCallState()
        }
        finish()
    }

    /**
     * Acts only if the call is still ringing when the timer fires. The toast reads "incoming call
     * timed out" or "the other side has not answered yet", depending on direction.
     */
    fun checkTimeout() {
        if (callState == CallState.RINGING || callState == CallState.INCOMING) {
            Toast.makeText(this, if (incoming) "来电已超时" else "对方暂未接听", Toast.LENGTH_SHORT).show()
            hangUp()
        }
    }

    fun checkConnection() {
        Toast.makeText(this, "通话状态：${statusLine()}", Toast.LENGTH_SHORT).show()
    }

    /**
     * Ends the call and shows a dialog saying the call could not be kept in the background.
     */
    fun failCall(call: RealtimeCall) {
        realtimeController.hangUp()
        showError(CallErrorInfo("通话失败", "无法在后台保持通话，请重试"))
    }

    /**
     * Skipped when the activity is finishing, because the dialog needs a live window. A recharge
     * error gets a recharge button and a close button; any other error gets a single OK button.
     */
    fun showError(info: CallErrorInfo) {
        if (isFinishing || isDestroyed) return
        val spec = if (info.needsRecharge) {
            DialogSpec(info.title, info.message, null, null, -1, null, "去充值", CallActivityDialogClick(this, 2),
                "关闭", CallActivityDialogClick(this, 1), false, false, null)
        } else {
            DialogSpec(info.title, info.message, null, null, -1, null, "确定", CallActivityDialogClick(this, 0),
                null, null, false, false, null)
        }
        StyledDialog(this, spec).show()
    }

    /**
     * Clears the room markers and the minimise tracker so that a later call starts clean.
     */
    fun resetCallState() {
        // A service start that never came through leaves no claim behind.
        if (roomId.isNotBlank() && ::realtimeController.isInitialized) CallServiceRegistry.cancelPendingStart(roomId, realtimeController)
        pendingStartRoomId = ""
        pendingRoomId = ""
        foregroundRoomId = ""
        resumePending = false
        CallActivityTracker.pendingCall = null
        CallActivityTracker.restorePending = false
    }

    /**
     * The call is incoming when this user is its callee.
     */
    fun applyCallState(call: RealtimeCall) {
        roomId = call.roomId
        incoming = call.calleeUserId == realtimeController.ownerUserId
    }

    /**
     * Stores the server's view of the call and its active seconds.
     */
    fun showCall(call: RealtimeCall) {
        this.call = call
        serverActiveSeconds = call.activeSeconds
    }

    /**
     * Tears down a finished call in order: release the media, stop the service, clear the pending
     * state and window flags, then show the end text.
     */
    fun showCallEnded(call: RealtimeCall) {
        this.call = call
        callState = CallState.ENDED
        realtimeController.release()
        stopCallForegroundService(true)
        resetCallState()
        clearWindowFlags()
        binding.statusText.text = endedMessage(call)
        updateControls()
        // Cancels everything already posted first, so that only the close posted next remains, 2 s
        // later.
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.postDelayed(CallActivityDelayedAction(this, 9), ENDED_CLOSE_DELAY_MS)
    }

    /**
     * Builds the end text. For example, an outgoing call in a state not listed, with 125 active
     * seconds and 3 billed minutes, reads "通话已结束 · 02:05 · 3 分钟". The callee never sees the
     * minutes.
     */
    private fun endedMessage(call: RealtimeCall): String = when (call.state) {
        "rejected" -> if (incoming) "已拒绝来电" else "对方已拒绝"
        "cancelled" -> if (incoming) "对方已取消" else "通话已取消"
        "missed" -> "对方未接听"
        else -> "通话已结束 · ${formatDuration(call.activeSeconds)}" +
            if (call.billedMinutes > 0 && !incoming) " · ${call.billedMinutes} 分钟" else ""
    }

    /**
     * Reports whether media can run. As a side effect it joins an accepted, unfinished call whose
     * media is not connected yet.
     */
    fun checkReadiness(call: RealtimeCall): CallReadiness = when {
        isFinishing || isDestroyed -> CallReadiness.BLOCKED
        realtimeController.isMediaConnected() -> CallReadiness.READY
        else -> {
            if (call.accepted && !call.ended) joinCall(call)
            CallReadiness.NEEDS_CONNECT
        }
    }

    /** The call was accepted: the foreground service holds it, then the media starts. */
    fun joinCall(call: RealtimeCall) {
        roomId = call.roomId
        // The service already confirmed this room, so the media can start without a new service
        // start.
        if (foregroundRoomId == call.roomId) {
            realtimeController.maybeStartMedia()
            return
        }
        // A start for this room is already in flight; a second start is not sent.
        if (pendingStartRoomId == call.roomId) return
        val owner = realtimeController.ownerUserId
        // Locked on the registry object, the same lock isServiceOwned uses. An existing entry is
        // replaced only when it is missing or belongs to another room.
        synchronized(CallServiceRegistry) {
            val entry = CallServiceRegistry.current
            if (entry == null || entry.roomId != call.roomId) CallServiceRegistry.current = CallEntry(call.roomId, owner, realtimeController)
        }
        // Marked before the start, so a repeat call during the start returns early.
        pendingStartRoomId = call.roomId
        pendingRoomId = call.roomId
        // The service receives the mode name, the owner, the person and the room.
        val serviceIntent = Intent(this, CallForegroundService::class.java)
            .putExtra("mode", callMode().name)
            .putExtra("owner_user_id", owner)
            .putExtra("person_id", personId)
            .putExtra("room_id", call.roomId)
        // startForegroundService can throw, for example when Android 12 or later forbids a
        // background start. Then the markers are cleared and the media starts without the service.
        // On success the media is not started in this method.
        runCatching { ContextCompat.startForegroundService(this, serviceIntent) }.onFailure {
            pendingStartRoomId = ""
            pendingRoomId = ""
            realtimeController.maybeStartMedia()
        }
    }

    /**
     * Switches to CONNECTED once and starts the timer and checks only on that first switch; an
     * ended call is ignored.
     */
    fun handleAccepted() {
        if (callState == CallState.ENDED) return
        if (callState != CallState.CONNECTED) {
            callState = CallState.CONNECTED
            networkState = NetworkState.STABLE
            startDurationTimer()
            scheduleConnectedChecks()
        }
        updateUi()
    }

    /**
     * Uses the peer's nickname as the activity title when it is not blank.
     */
    fun renderCall(call: RealtimeCall) {
        val peer = call.peer
        if (peer != null && peer.nickname.isNotBlank()) title = peer.nickname
    }

    fun startTimer() = startDurationTimer()

    /**
     * Removes any queued tick before posting, so repeated calls never run two tickers; the first
     * tick comes after 1 s.
     */
    fun startDurationTimer() {
        mainHandler.removeCallbacks(durationTicker)
        mainHandler.postDelayed(durationTicker, 1_000L)
    }

    /**
     * Video calls get a controls-hide action after 4 s. Delayed action 2 is posted right away for
     * both modes.
     */
    fun scheduleConnectedChecks() {
        if (callMode() == CallMode.VIDEO) mainHandler.postDelayed(CallActivityDelayedAction(this, 0), CONTROLS_HIDE_DELAY_MS)
        mainHandler.post(CallActivityDelayedAction(this, 2))
    }

    /** Looks for gifts the peer sent during this call (they arrive as chat messages). */
    fun recheckConnection() {
        if (chatLoading || personId.isBlank()) return
        chatLoading = true
        // The new id goes to the handler with the call start time, so each response can be matched
        // to the request that asked for it.
        currentRequestId += 1
        apiClient.chatHistory(personId, callback = ApiResultHandler2(currentRequestId, this, callStartedAtSeconds))
    }

    /**
     * updateUi uses this to choose the dialing animation over the status text.
     */
    fun isOutgoingRinging(): Boolean = !incoming && callState == CallState.RINGING

    fun updateActiveTime() {
        binding.statusText.text = statusLine()
    }

    fun callMode(): CallMode = mode

    fun currentMode(): CallMode = mode

    /**
     * Not cached: CallActivityLazyValue is invoked again on every call.
     */
    fun currentPerson(): HomePerson? = CallActivityLazyValue(this, 3).invoke() as HomePerson?

    fun currentPeer(): HomePerson? = currentPerson()

    /**
     * Shows the controls again. A connected video call posts a hide action after 4 s.
     */
    fun showControls() {
        controlsVisible = true
        updateUi()
        if (callState == CallState.CONNECTED && callMode() == CallMode.VIDEO) {
            mainHandler.postDelayed(CallActivityDelayedAction(this, 0), CONTROLS_HIDE_DELAY_MS)
        }
    }

    /**
     * True while the activity is STARTED or RESUMED.
     */
    fun isInForeground(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    fun resumeCall() {
        realtimeController.scheduleActionTimeout()
        updateUi()
    }

    // ---- minimise ----

    fun canMinimize(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)

    /**
     * Minimising needs a connected call with a known room.
     */
    fun isMinimizeReady(): Boolean = callState == CallState.CONNECTED && roomId.isNotBlank()

    /**
     * Saves the call in CallActivityTracker so it can be restored, using personId when no person
     * is resolved, then moves the task to the back without finishing.
     */
    fun minimize() {
        val person = currentPerson()?.personId ?: personId
        CallActivityTracker.pendingCall = app.call2.CallIntentState2(person, roomId, callMode(), true)
        CallActivityTracker.restorePending = true
        moveTaskToBack(true)
    }

    /**
     * Opens the overlay-permission settings for this package on API 23 and above. If no activity
     * can handle it, runCatching swallows the error.
     */
    fun requestMinimizePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }
        }
    }

    // ---- UI ----

    private fun statusLine(): String {
        // Prefixes every line with the mode label. A connected call shows a reconnecting notice or
        // the mm:ss time.
        val label = callMode().label
        return when (callState) {
            CallState.RINGING -> "${label}通话 · 正在呼叫"
            CallState.INCOMING -> "${label}通话 · 邀请你通话"
            CallState.CONNECTING -> "${label}通话 · 正在连接"
            CallState.CONNECTED -> if (networkState == NetworkState.RECONNECTING) "${label}通话 · 网络重连中"
            else "${label}通话 · ${formatDuration(activeSeconds)}"
            // An ended call uses endedMessage when the call is known and a plain "ended" line
            // otherwise.
            CallState.ENDED -> call?.let(::endedMessage) ?: "${label}通话 · 已结束"
        }
    }

    /**
     * Minutes are not wrapped into hours; for example, 3725 seconds gives "62:05".
     */
    private fun formatDuration(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)

    /**
     * Does nothing before the views are built. While an outgoing call rings, the dialing animation
     * is posted once in place of the status text.
     */
    fun updateUi() {
        if (!::binding.isInitialized) return
        val views = binding
        if (isOutgoingRinging()) {
            if (!dialingAnimating) {
                dialingAnimating = true
                mainHandler.post(CallDialingRunnable(this, 0))
            }
        } else {
            views.statusText.text = statusLine()
        }
        updateControls()
    }

    /**
     * Sets button text, visibility and the local preview from the current state.
     */
    private fun updateControls() {
        if (!::binding.isInitialized) return
        val views = binding
        val video = callMode() == CallMode.VIDEO
        val connected = callState == CallState.CONNECTED
        // The main button reads "answer" for INCOMING, "close" for ENDED and "hang up" in every
        // other state.
        views.actionButton.text = if (callState == CallState.INCOMING) "接听" else if (callState == CallState.ENDED) "关闭" else "挂断"
        answerButton.visibility = if (callState == CallState.INCOMING) View.VISIBLE else View.GONE
        // The row hides only during a connected video call whose controls are hidden; the main
        // button follows it.
        controlRow.visibility = if (controlsVisible || !video || !connected) View.VISIBLE else View.GONE
        views.actionButton.visibility = controlRow.visibility
        muteButton.text = if (micMuted) "取消静音" else "静音"
        // The label names the route a tap switches to: "earpiece" while the speaker is on.
        speakerButton.text = if (speakerOn) "听筒" else "免提"
        cameraButton.visibility = if (video) View.VISIBLE else View.GONE
        // The local preview appears only for a video call that has not ended and has a media
        // session.
        localVideo.visibility = if (video && callState != CallState.ENDED && realtimeController.mediaSession != null) View.VISIBLE else View.GONE
    }

    /**
     * A pending minimise request is carried out only once minimising is ready.
     */
    override fun onResume() {
        super.onResume()
        if (minimizeRequested && isMinimizeReady()) {
            minimizeRequested = false
            minimize()
        }
    }

    /**
     * Unregisters the receiver, detaches the views and cancels posted work. The controller is
     * released only when the activity is finishing and the service does not own the call.
     */
    override fun onDestroy() {
        // Unregistering is wrapped in runCatching, so a receiver that is not registered does not
        // crash the destroy.
        foregroundReceiver?.let { runCatching { unregisterReceiver(it) } }
        foregroundReceiver = null
        mainHandler.removeCallbacksAndMessages(null)
        if (::realtimeController.isInitialized) {
            // The views are detached so the controller keeps no reference to this activity's views
            // after it is destroyed.
            realtimeController.localView = null
            realtimeController.remoteView = null
            // A recreated activity keeps the controller through the ViewModel, and a service-owned
            // call keeps running after the screen is gone.
            if (isFinishing && !isServiceOwned()) realtimeController.release()
        }
        super.onDestroy()
    }

    /**
     * True only when the registry entry holds this exact controller in SERVICE_OWNED state and the
     * call has neither ended nor been released.
     */
    private fun isServiceOwned(): Boolean = synchronized(CallServiceRegistry) {
        val entry = CallServiceRegistry.current
        entry != null && entry.runtime === realtimeController && entry.state == app.call2.CallEntryState.SERVICE_OWNED &&
            callState != CallState.ENDED && !realtimeController.released
    }

    companion object {
        /** Gift rechecks after a peer message: the history is read again after each delay. */
        @JvmField
        val RETRY_DELAYS_MS = longArrayOf(800L, 2_500L, 6_000L)
        /**
         * After 60 s of ringing, the delayed action posted in onCreate runs.
         */
        const val RING_TIMEOUT_MS = 60_000L
        /**
         * hangUp waits 8 s for the server to confirm before the fallback action runs.
         */
        const val END_CONFIRM_TIMEOUT_MS = 8_000L
        /**
         * An ended call stays on screen for 2 s before it closes.
         */
        const val ENDED_CLOSE_DELAY_MS = 2_000L
        /**
         * Controls in a connected video call are hidden 4 s after they are shown.
         */
        const val CONTROLS_HIDE_DELAY_MS = 4_000L
    }
}

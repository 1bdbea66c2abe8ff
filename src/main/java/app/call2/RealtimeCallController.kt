/*
 * Drives one realtime call on the main-thread handler. startOutgoing, adoptServerCall or
 * attachCall sets currentCall, and sendAction posts accept or end actions through apiClient.
 * statusRunnable and heartbeatRunnable poll on timers, and maybeStartMedia leads to prepareMedia
 * and onNetworkRestored once the call is accepted and both views are set. Each request family has
 * its own ApiRequestSlot, so a newer begin() makes an older reply's complete(generation) fail and
 * its callback is skipped, while the four epoch counters tag work with the round it belongs to.
 * release() is one-way, and after it only HANGUP, CANCEL or REJECT still pass sendAction.
 */
package app.call2

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.auth.AuthSessionStore
import app.matching.CallMatcher
import app.realtime.RealtimeCallSession
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RealtimeCall
import com.obdavio.qinghuan.network.RealtimeCallMutation
import com.obdavio.qinghuan.sdk.beauty.QinghuanBeautyManager
import com.tencent.rtmp.ui.TXCloudVideoView
import sollatix.ResultCallback
import java.util.UUID

/**
 * Runs one realtime call for the call screen: creates or adopts the server call, sends the user's
 * actions, polls the call status, prepares the media (TRTC) room and reports media readiness.
 * Every request carries the epoch it was sent under; a reply for an older epoch is dropped.
 */
class RealtimeCallController(
    context: Context,
    @JvmField val mode: CallMode,
    @JvmField val targetUserId: String,
    listener: CallListener,
) {
    /**
     * The application context feeds the stores and the API client, so the controller, which
     * RealtimeCallViewModel can keep across screen changes, holds no Activity.
     */
    private val appContext = context.applicationContext
    private val sessionStore = AuthSessionStore(appContext)
    private val recoveryStore = CallRecoveryStore(appContext)

    @JvmField val apiClient = QinghuanApiClient(appContext)
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val logger = RealtimeCallEvents(listener)

    /** The signed-in user this controller was made for, in decimal. */
    @JvmField val ownerUserId: String = sessionStore.loadSession()?.user?.id?.takeIf { it > 0L }?.toString().orEmpty()
    /**
     * Same string as ownerUserId. It is empty when there is no session or user, or when the id is
     * not positive; for an id of 42 it is "42".
     */
    @JvmField val localUserId: String = ownerUserId

    /**
     * heartbeatSlot is cancelled with the heartbeat timer and actionRequest with the status timer;
     * both are internal so package code outside this class can use them.
     */
    @JvmField internal val heartbeatSlot = ApiRequestSlot()
    @JvmField internal val actionRequest = ApiRequestSlot()
    /**
     * Shared by createCall and onReconcileResult, so starting a reconcile drops a create reply
     * still in flight, and the reverse.
     */
    private val createSlot = ApiRequestSlot()
    private val mediaSlot = ApiRequestSlot()
    private val readySlot = ApiRequestSlot()
    /**
     * All four actions share this slot, so a newer action supersedes the reply of an older one.
     * release() does not cancel it, so an end action sent after release still gets its answer.
     */
    private val sendSlot = ApiRequestSlot()
    @JvmField val actionQueue = ActionQueue()

    @JvmField var currentCall: RealtimeCall? = null
    /**
     * Set only by hangUp and never reset in this class; while true, prepareMedia and
     * maybeStartMedia do nothing.
     */
    @JvmField var localStopped = false
    @JvmField var released = false
    @JvmField internal var mediaSession: RealtimeCallSession? = null
    @JvmField var localView: TXCloudVideoView? = null
    @JvmField var remoteView: TXCloudVideoView? = null

    /**
     * createEpoch rises with each startOutgoing, and create or reconcile work carrying another
     * value is dropped. mediaEpoch rises on each stopMedia.
     */
    @JvmField var createEpoch = 0L
    /**
     * Raised only when the room changes. Action replies and media work tagged with an older value
     * are ignored.
     */
    @JvmField var callEpoch = 0L
    @JvmField var mediaEpoch = 0L
    /**
     * Raised for each terminal action; a delayed action retry is sent only if it still matches the
     * value the action was sent with.
     */
    @JvmField var cancelEpoch = 0L

    /**
     * stopMedia clears mediaReady, mediaRequested and peerReady together. isMediaConnected needs
     * mediaReady and peerReady plus a live session.
     */
    @JvmField var mediaReady = false
    @JvmField var mediaRequested = false
    @JvmField var peerReady = false
    @JvmField var localReady = false
    @JvmField var remoteReady = false
    /**
     * prepareMedia sets it, and while it is true maybeStartMedia starts nothing, so only one
     * prepare chain runs.
     */
    @JvmField var recoveryScheduled = false
    /**
     * True while the connected heartbeat is in flight; cleared only when that reply is the current
     * one for readySlot.
     */
    @JvmField var readyReportPending = false
    @JvmField var retryCount = 0
    @JvmField var pendingCount = 0

    /** Microphone muted. */
    @JvmField var sessionClosed = false
    /** Speaker on. */
    @JvmField var allowRecovery = true
    /** Front camera. */
    @JvmField var allowCreate = true

    /**
     * Plain alias: speakerEnabled reads and writes allowRecovery, and allowFeedback reads and
     * writes allowCreate.
     */
    var speakerEnabled: Boolean
        get() = allowRecovery
        set(value) { allowRecovery = value }
    var allowFeedback: Boolean
        get() = allowCreate
        set(value) { allowCreate = value }

    /**
     * Set to PENDING by startOutgoing and to SETTLED by settleCall.
     */
    var lifecycle = CreateSettlement.PENDING
    /**
     * Request id of the create in flight; onReconcileResult sends it as Pending, or an empty
     * string once cleared.
     */
    private var pendingRequestId: String? = null

    val callUi: RealtimeCallEvents get() = logger

    /**
     * Both runnables are built once with this controller and are only posted or removed, never
     * recreated.
     */
    private val statusRunnable = StatusRunnable(this, logger)
    private val heartbeatRunnable = HeartbeatRunnable(this, logger)

    /**
     * Fails when ownerUserId was empty at construction or the stored session now belongs to
     * another user.
     */
    fun isLoggedInUserCurrent(): Boolean =
        ownerUserId.isNotBlank() && sessionStore.loadSession()?.user?.id?.toString() == ownerUserId

    /**
     * Example: with callEpoch 3 and room "r1", a reply tagged epoch 2, or tagged for room "r2",
     * returns false.
     */
    fun isActiveCall(epoch: Long, roomId: String): Boolean =
        !released && epoch == callEpoch && currentCall?.roomId == roomId

    fun isCurrentCall(epoch: Long, roomId: String): Boolean = isActiveCall(epoch, roomId)

    fun isMediaConnected(): Boolean = mediaSession != null && mediaReady && peerReady

    // ---- create ----

    /** Places a new outgoing call to [targetUserId]. */
    fun startOutgoing() {
        if (!isLoggedInUserCurrent()) {
            showError("登录已失效，请重新登录")
            return
        }
        // A fresh id and a raised createEpoch make any earlier create chain stale before the new
        // one starts.
        val requestId = UUID.randomUUID().toString()
        pendingRequestId = requestId
        lifecycle = CreateSettlement.PENDING
        createEpoch += 1L
        createCall(requestId, targetUserId, 0, createEpoch, System.currentTimeMillis() / 1000L)
    }

    fun createCall(requestId: String, targetUserId: String, attempt: Int, sequence: Long, startedAtSeconds: Long) {
        // Retries and reconciles carry the sequence they began with, so they stop once a newer
        // startOutgoing has run.
        if (released || sequence != createEpoch) return
        val generation = createSlot.begin()
        val callback = RealtimeCallCreateCallback(attempt, sequence, startedAtSeconds, requestId, targetUserId, this)
        createSlot.attach(
            generation,
            apiClient.createRealtimeCall(requestId, targetUserId, mode.name.lowercase()) { result: ApiResult<RealtimeCallMutation> ->
                if (createSlot.complete(generation)) callback(result)
            },
        )
    }

    /** Takes over a call the server reports for this owner and target. */
    fun adoptServerCall(call: RealtimeCall, targetUserId: String): Boolean {
        // A server call is adopted only when its caller is this owner, its callee is the target
        // and its mode matches; otherwise showError releases the controller.
        if (released) return false
        if (call.callerUserId != ownerUserId || call.calleeUserId != targetUserId ||
            !CallMatcher.modeMatches(call, ownerUserId, targetUserId, mode)
        ) {
            showError("服务器返回的通话与本次呼叫不一致")
            return false
        }
        clearPendingRequest()
        setCurrentCall(call)
        return true
    }

    /** Takes over an incoming or recovered call by room. */
    fun attachCall(call: RealtimeCall) {
        setCurrentCall(call)
        logger.onCallAttached(call)
        scheduleActionTimeout()
    }

    private fun setCurrentCall(call: RealtimeCall) {
        // Example: with no call, room "a" raises callEpoch from 0 to 1; setting room "a" again
        // leaves it at 1, so replies in flight stay valid.
        if (currentCall?.roomId != call.roomId) callEpoch += 1L
        currentCall = call
        // Persisted only for a positive numeric owner id.
        ownerId()?.let { recoveryStore.saveCallState(it, call) }
    }

    private fun ownerId(): Long? = ownerUserId.toLongOrNull()?.takeIf { it > 0L }

    fun clearPendingRequest(): Boolean {
        pendingRequestId = null
        return true
    }

    fun clearPendingCreate(state: CallIntentState): Boolean = clearPendingRequest()

    /** The create outcome is unknown: asks the server which call is pending. */
    fun onReconcileResult(sequence: Long, targetUserId: String, startedAtSeconds: Long) {
        if (released || sequence != createEpoch) return
        // An empty id stands for a create whose request was already cleared.
        val localState = Pending(pendingRequestId.orEmpty())
        val generation = createSlot.begin()
        val action = PendingCallRecoveryAction(this, sequence, targetUserId, startedAtSeconds, localState)
        createSlot.attach(generation, apiClient.pendingRealtimeCall(null) { result ->
            if (createSlot.complete(generation)) action(result)
        })
    }

    /** A call became known after the user had already ended it locally: ends it on the server. */
    fun scheduleRecovery() {
        val call = currentCall ?: return
        // Posted so it runs after the current work. released and ended are checked at run time,
        // not at scheduling time.
        handler.post { if (!released && !call.ended) sendTerminalAction(call) }
    }

    fun settleCall(reason: EndReason, state: CallIntentState?) {
        clearPendingRequest()
        lifecycle = CreateSettlement.SETTLED
        release()
        logger.onMediaChanged(reason)
    }

    fun showError(message: String) {
        // Releasing first means the listener sees an already stopped controller when the error
        // arrives.
        release()
        logger.onState(CallErrorInfo("通话失败", message))
    }

    // ---- actions ----

    fun accept() {
        val call = currentCall ?: return
        // The current cancelEpoch is reused without raising it, so a later terminal action
        // invalidates pending accept retries.
        sendAction(CallAction.ACCEPT, call, UUID.randomUUID().toString(), 0, cancelEpoch, callEpoch)
    }

    /** The user ends the call: media stops at once and the server is told when the call is known. */
    fun hangUp() {
        if (localStopped) return
        localStopped = true
        // Media stops even when no call is known yet. Without a call, no end action is sent here.
        stopMedia()
        val call = currentCall
        if (call != null && !call.ended) sendTerminalAction(call)
    }

    private fun sendTerminalAction(call: RealtimeCall) {
        val action = when {
            // Not ringing gives HANGUP, ringing with the owner as callee gives REJECT, and ringing
            // with the owner as caller gives CANCEL.
            call.state != "ringing" -> CallAction.HANGUP
            call.calleeUserId == ownerUserId -> CallAction.REJECT
            else -> CallAction.CANCEL
        }
        cancelEpoch += 1L
        sendAction(action, call, UUID.randomUUID().toString(), 0, cancelEpoch, callEpoch)
    }

    fun sendAction(action: CallAction, call: RealtimeCall, requestId: String, attempt: Int, actionEpoch: Long, observedCallEpoch: Long) {
        // After release only the three end actions get through, so ending a call still reaches the
        // server.
        if (released && action != CallAction.HANGUP && action != CallAction.CANCEL && action != CallAction.REJECT) return
        // Each signal type holds one entry, so a later offline action replaces the earlier one
        // stored under ACTION.
        if (!actionQueue.active) {
            // Offline: the action is sent again when the network is back.
            actionQueue.payload[CallSignalType.ACTION] =
                { StatsTask(attempt, actionEpoch, observedCallEpoch, call, requestId, action, this).invoke() }
            return
        }
        val generation = sendSlot.begin()
        val callback: (ApiResult<RealtimeCallMutation>) -> Unit = { result ->
            if (sendSlot.complete(generation)) onActionResult(action, call, requestId, attempt, actionEpoch, observedCallEpoch, result)
        }
        val handle = when (action) {
            CallAction.ACCEPT -> apiClient.acceptRealtimeCall(requestId, call.roomId, callback)
            CallAction.REJECT -> apiClient.rejectRealtimeCall(requestId, call.roomId, callback)
            CallAction.CANCEL -> apiClient.cancelRealtimeCall(requestId, call.roomId, callback)
            CallAction.HANGUP -> apiClient.finishRealtimeCall(requestId, call.roomId, callback)
        }
        sendSlot.attach(generation, handle)
    }

    private fun onActionResult(
        action: CallAction,
        call: RealtimeCall,
        requestId: String,
        attempt: Int,
        actionEpoch: Long,
        observedCallEpoch: Long,
        result: ApiResult<RealtimeCallMutation>,
    ) {
        // A reply for a call that has since been replaced by another room changes nothing.
        if (observedCallEpoch != callEpoch) return
        when (result) {
            is ApiResult.Success -> {
                val updated = result.value.call
                // A reply for a different room is ignored, even within the same call epoch.
                if (updated.roomId != call.roomId) return
                currentCall = updated
                ownerId()?.let { recoveryStore.saveCallState(it, updated) }
                logger.onStatusChanged(action, updated)
                // The controller releases itself once the server reports the call ended.
                if (updated.ended) release()
            }
            is ApiResult.Failure -> {
                val failure = classifyFailure(result.error)
                when {
                    // Signed-out and business refusals end the call and report the classified
                    // error.
                    failure != null -> {
                        release()
                        logger.onState(failure)
                    }
                    // Network failures retry with the same request id after 1000 ms on attempt 0
                    // and 2000 ms on attempt 1; attempt 2 falls through to the cases below.
                    result.error is ApiFailure.Network && attempt < 2 -> handler.postDelayed(
                        { if (actionEpoch == cancelEpoch) sendAction(action, call, requestId, attempt + 1, actionEpoch, observedCallEpoch) },
                        1_000L shl attempt,
                    )
                    // A failed accept ends the call, since there is nothing to fall back to.
                    action == CallAction.ACCEPT -> showError(result.error.userMessage)
                    else -> {
                        // The end request failed: the status poll tells how the call stands.
                        logger.onRoomError(result.error.userMessage)
                        // A failed end request leaves the call open and restarts the status poll.
                        scheduleActionTimeout()
                    }
                }
            }
        }
    }

    /** Applies a call state the server reported; false when it is not this call or it ended. */
    fun applyRecoveredCall(call: RealtimeCall): Boolean {
        val current = currentCall ?: return false
        // Only the current room is updated, so callEpoch does not change here.
        if (current.roomId != call.roomId) return false
        currentCall = call
        ownerId()?.let { recoveryStore.saveCallState(it, call) }
        logger.onCallEnded(call)
        if (call.ended) {
            release()
            return false
        }
        // A recovered state that is now accepted can start the media.
        maybeStartMedia()
        return true
    }

    /** The server reports the call ended. */
    fun finishFromServerState() {
        val call = currentCall ?: return
        release()
        logger.onCallEnded(call)
    }

    // ---- polling ----

    fun scheduleActionTimeout() {
        if (released) return
        // Removing the callback first keeps at most one status tick pending; after release nothing
        // is scheduled.
        handler.removeCallbacks(statusRunnable)
        handler.postDelayed(statusRunnable, STATUS_INTERVAL_MS)
    }

    fun cancelActionTimeout() {
        handler.removeCallbacks(statusRunnable)
        actionRequest.cancel()
    }

    fun scheduleCreateTimeout() {
        // Heartbeats run only while a media session exists.
        if (released || mediaSession == null) return
        handler.removeCallbacks(heartbeatRunnable)
        handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS)
    }

    fun cancelCreateTimeout() {
        handler.removeCallbacks(heartbeatRunnable)
        heartbeatSlot.cancel()
    }

    // ---- media ----

    /** Starts the media once the call is accepted and the views are there. */
    fun maybeStartMedia() {
        val call = currentCall ?: return
        if (released || localStopped || call.ended || !call.accepted) return
        if (mediaSession != null || recoveryScheduled) return
        // Media needs both views, so it waits until the screen has set localView and remoteView.
        if (localView == null || remoteView == null) return
        RetryAction(this, call, 0, callEpoch).invoke()
    }

    fun prepareMedia(call: RealtimeCall, attempt: Int, epoch: Long) {
        // Checked again on each attempt, so a retry stops once the room changes, the call is
        // released or the user hangs up.
        if (!isActiveCall(epoch, call.roomId) || localStopped) return
        recoveryScheduled = true
        val callback = ResultCallback(this, call, epoch, attempt, 2)
        val generation = mediaSlot.begin()
        mediaSlot.attach(generation, apiClient.prepareRealtimeCall(call.roomId) { result ->
            if (mediaSlot.complete(generation)) callback(result)
        })
    }

    /** Tells the server the media is connected (the peer's audio or video arrived). */
    fun onNetworkRestored(attempt: Int, roomId: String, epoch: Long) {
        if (!isActiveCall(epoch, roomId)) return
        readyReportPending = true
        val callback = ResultCallback(this, roomId, epoch, attempt)
        val generation = readySlot.begin()
        readySlot.attach(generation, apiClient.realtimeCallHeartbeat(roomId, "connected", true) { result ->
            if (readySlot.complete(generation)) {
                readyReportPending = false
                callback(result)
            }
        })
    }

    fun stopMedia() {
        val session = mediaSession
        // Fields are cleared before the room is exited, so callbacks arriving during exit see no
        // session.
        mediaSession = null
        mediaReady = false
        mediaRequested = false
        peerReady = false
        // Raising mediaEpoch lets media work from the stopped session recognise itself as stale.
        mediaEpoch += 1L
        cancelCreateTimeout()
        mediaSlot.cancel()
        if (session != null) {
            // runCatching keeps an SDK error while leaving the room from stopping the teardown;
            // preview stop and beauty detach apply only to video calls.
            runCatching {
                val cloud = session.cloud
                if (session.mode == CallMode.VIDEO) {
                    cloud.stopLocalPreview()
                    QinghuanBeautyManager.detach(cloud)
                }
                cloud.exitRoom()
            }
        }
    }

    /** Stops everything; a released controller sends no more requests except an end action. */
    fun release() {
        // Runs once. Later calls return at once, so reportTerminal is reached a single time.
        if (released) return
        released = true
        stopMedia()
        cancelActionTimeout()
        createSlot.cancel()
        readySlot.cancel()
        // Also drops a pending scheduleRecovery post and delayed action retries, so only requests
        // already sent can still answer.
        handler.removeCallbacksAndMessages(null)
        CallServiceRegistry.reportTerminal(this)
    }

    /** Actions held while the network is down. */
    class ActionQueue {
        /**
         * While false, sendAction stores actions in payload instead of sending them.
         */
        @JvmField var active = true
        @JvmField val payload = LinkedHashMap<CallSignalType, () -> Unit>()
    }

    companion object {
        /**
         * Interval between status polls and between heartbeats, in milliseconds.
         */
        const val STATUS_INTERVAL_MS = 2_000L
        const val HEARTBEAT_INTERVAL_MS = 3_000L

        /** Failures that end the call for good: signed out, or the server refused it (e.g. no coins). */
        @JvmStatic
        fun classifyFailure(error: ApiFailure): CallErrorInfo? = when (error) {
            is ApiFailure.Unauthorized -> CallErrorInfo("登录已失效", error.userMessage)
            is ApiFailure.Business -> CallErrorInfo(
                "无法继续通话",
                error.userMessage,
                needsRecharge = error.userMessage.contains("金币不足") || error.userMessage.contains("余额不足"),
            )
            else -> null
        }
    }
}

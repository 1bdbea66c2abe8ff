/*
 * Handles the ApiResult of one of three requests, chosen by kind, as a function object that
 * returns Unit. Kind 0 filters a people search and shows it in a SearchActivity. Kind 1 applies an
 * updated RealtimeCall to the controller. Any other kind takes a prepared call and joins its TRTC
 * room. What arg1 and arg2 hold depends on kind, while timestamp and attempt tag the request so
 * that stale results are dropped and retries are spaced.
 */
package sollatix

import android.view.View
import app.call2.CallMatcher
import app.call2.CallMode
import app.call2.RealtimeCallController
import app.call2.RetryRunnable
import app.realtime.RealtimeCallSession
import app.realtime2.CallStateUpdater
import com.tencent.trtc.TRTCCloudDef
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.PeoplePage
import com.obdavio.qinghuan.network.PreparedRealtimeCall
import com.obdavio.qinghuan.network.RealtimeCall
import com.obdavio.qinghuan.network.RemotePerson
import com.obdavio.qinghuan.people.SearchActivity
import com.obdavio.qinghuan.sdk.beauty.QinghuanBeautyManager

class ResultCallback(
    val arg1: Any?,
    val arg2: Any?,
    val timestamp: Long,
    val attempt: Int,
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * Builds a kind 1 callback, placing the call id in arg1 and the owner controller in arg2, and
     * keeping the time and attempt as given.
     */
    constructor(
        owner: RealtimeCallController,
        allowCreate: String,
        allowRecovery: Long,
        allowOffer: Int
    ) : this(allowCreate, owner, allowRecovery, allowOffer, 1)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(allowCreate: Any?): Any {
        when (kind) {
            0 -> {
                // Kind 0: arg1 is the search keyword and arg2 is the SearchActivity that issued
                // it.
                val keyword = arg1 as String
                val activity = arg2 as SearchActivity
                var result = allowCreate as ApiResult<*>
                val local = keyword.trim()
                // A successful page is narrowed to exact matches on the trimmed keyword, and an
                // empty keyword keeps every person. Example: '12' matches only id '12', while
                // '012' fails the pattern and is compared against names instead.
                when (result) {
                    is ApiResult.Success -> result = ApiResult.Success(
                        (result.value as PeoplePage).people.filter { person ->
                            if (local.isEmpty()) return@filter true
                            // A numeric query looks up by id, anything else by exact name.
                            if (local.matches(Regex("[1-9][0-9]*"))) {
                                person.id == local
                            } else person.name.trim() == local
                        }
                    )
                    is ApiResult.Failure -> Unit
                }
                // requestSlot.complete runs first on every result. The generation and lifecycle
                // checks then drop results from an older search or from a closing screen.
                if (activity.requestSlot.complete(timestamp) &&
                    attempt == activity.searchGeneration &&
                    !activity.isFinishing && !activity.isDestroyed
                ) {
                    // After filtering, the success value is a list of RemotePerson, which is
                    // cached before it is shown; a failure shows the error text with an empty
                    // list.
                    when (result) {
                        is ApiResult.Success -> activity.showResults(
                            "",
                            PersonCache.cachePeople(result.value as List<RemotePerson>)
                        )
                        is ApiResult.Failure -> activity.showResults(
                            result.error.userMessage,
                            emptyList()
                        )
                    }
                }
            }
            1 -> {
                // Kind 1: arg1 is the call id and arg2 is the controller. Results for a call that
                // is no longer active for this timestamp are ignored.
                val controller = arg2 as RealtimeCallController
                val callId = arg1 as String
                val result = allowCreate as ApiResult<*>
                if (!controller.isActiveCall(timestamp, callId)) return Unit
                when (result) {
                    is ApiResult.Success -> {
                        val activeCall = controller.currentCall ?: return Unit
                        val updatedCall = result.value as RealtimeCall
                        // A response for a different call than the current one is rejected before
                        // any state changes.
                        if (!CallMatcher.matches(activeCall, updatedCall)) {
                            controller.showError("服务器通话身份不匹配")
                            return Unit
                        }
                        controller.remoteReady = true
                        controller.applyRecoveredCall(updatedCall)
                    }
                    is ApiResult.Failure -> {
                        // A failure that classifyFailure maps to a state ends the call: the UI
                        // shows that state and the controller is released.
                        val failureState = RealtimeCallController.classifyFailure(result.error)
                        if (failureState != null) {
                            controller.callUi.showFailure(failureState)
                            controller.release()
                            return Unit
                        }
                        // Only network and parsing errors are retried. Example delays: attempt 0
                        // waits 1 s and attempt 3 waits 8 s, while attempt 7 is clamped to 5,
                        // giving 32 s, and then capped to 30 s.
                        if (result.error is ApiFailure.Network || result.error is ApiFailure.Parsing) {
                            controller.callUi.showStatus("媒体状态正在向服务器确认")
                            controller.scheduleCreateTimeout()
                            if (controller.isLoggedInUserCurrent()) controller.scheduleActionTimeout()
                            // Retry with a doubling delay, starting at 1 s and capped at 30 s.
                            controller.handler.postDelayed(
                                RetryRunnable(controller, callId, timestamp, attempt),
                                (1_000L * (1L shl attempt.coerceIn(0, 5))).coerceAtMost(30_000L)
                            )
                        } else {
                            controller.readyReportPending = false
                            controller.showError(result.error.userMessage)
                        }
                    }
                }
            }
            else -> {
                // Other kinds: arg1 is the controller and arg2 is the call being prepared. The
                // active-call check runs against the original room id and again against the
                // prepared one.
                val controller = arg1 as RealtimeCallController
                val call = arg2 as RealtimeCall
                val result = allowCreate as ApiResult<*>
                if (!controller.isActiveCall(timestamp, call.roomId)) return Unit
                when (result) {
                    is ApiResult.Success -> {
                        val prepared = result.value as PreparedRealtimeCall
                        if (!controller.isActiveCall(timestamp, prepared.call.roomId)) {
                            // Every exit from this branch clears recoveryScheduled; it stays set
                            // only while a network retry is queued further below.
                            controller.recoveryScheduled = false
                            return Unit
                        }
                        val activeCall = controller.currentCall
                        if (activeCall == null) {
                            controller.recoveryScheduled = false
                            return Unit
                        }
                        // Both the call identity and the TRTC user id must match the controller's,
                        // or no session is started.
                        if (!CallMatcher.matches(activeCall, prepared.call) ||
                            prepared.trtc.userId != controller.localUserId
                        ) {
                            controller.recoveryScheduled = false
                            controller.showError("服务器通话身份不匹配")
                            return Unit
                        }
                        // An ended call is applied, but no media session is started.
                        if (prepared.call.ended) {
                            controller.applyRecoveredCall(prepared.call)
                            controller.recoveryScheduled = false
                            return Unit
                        }
                        // If applying the call fails, only the action timeout is rescheduled and
                        // no media is started.
                        if (!controller.applyRecoveredCall(prepared.call)) {
                            controller.recoveryScheduled = false
                            controller.scheduleActionTimeout()
                            return Unit
                        }
                        // The check is repeated after applyRecoveredCall, so media starts only if
                        // this call is still active at that point.
                        if (!controller.isActiveCall(timestamp, prepared.call.roomId)) {
                            controller.recoveryScheduled = false
                            return Unit
                        }
                        val view = controller.localView
                        val remote = controller.remoteView
                        // Both views are needed: the remote view goes to the session, and the
                        // local view supplies the context and the video preview.
                        if (view == null || remote == null) {
                            controller.recoveryScheduled = false
                            controller.showError("通话页面已离开，未启动视频视图")
                            return Unit
                        }
                        val mode = controller.mode
                        val trtc = prepared.trtc
                        val roomId = prepared.call.roomId
                        // Before the session is created, media must be enabled and the room id
                        // must be 1 to 64 characters.
                        if (!trtc.enabled || roomId.isBlank() || roomId.length > 64) {
                            controller.recoveryScheduled = false
                            controller.showError("服务器媒体参数无效")
                            return Unit
                        }
                        val session = RealtimeCallSession(
                            view.context,
                            mode,
                            prepared.call.peerUserId,
                            remote,
                            CallStateUpdater(controller, prepared, timestamp)
                        )
                        val params = TRTCCloudDef.TRTCParams()
                        params.sdkAppId = trtc.sdkAppId
                        params.userId = trtc.userId
                        params.userSig = trtc.userSig
                        params.strRoomId = roomId
                        params.role = 20
                        val cloud = session.cloud
                        cloud.setAudioRoute(0)
                        // Scene 0 is a video call, scene 2 an audio call.
                        cloud.enterRoom(params, if (mode == CallMode.VIDEO) 0 else 2)
                        cloud.startLocalAudio(1)
                        if (mode == CallMode.VIDEO) {
                            QinghuanBeautyManager.attach(view.context, cloud, true)
                            session.previewView = view
                            view.visibility = View.VISIBLE
                            cloud.startLocalPreview(true, view)
                            QinghuanBeautyManager.refresh()
                        }
                        // Local audio is muted when sessionClosed is set. The audio route is taken
                        // from speakerEnabled: route 0 when it is on and 1 when it is off.
                        cloud.muteLocalAudio(controller.sessionClosed)
                        cloud.setAudioRoute(if (!controller.speakerEnabled) 1 else 0)
                        // When allowFeedback is false, the session records a non-front camera and
                        // the device switches to match; video calls then refresh beauty again.
                        if (!controller.allowFeedback) {
                            session.frontCamera = false
                            cloud.deviceManager.switchCamera(false)
                            if (mode == CallMode.VIDEO) {
                                QinghuanBeautyManager.refresh()
                            }
                        }
                        // The session is stored and mediaReady is set only after every step above,
                        // and then the action timeout is scheduled.
                        controller.mediaSession = session
                        controller.mediaReady = true
                        controller.recoveryScheduled = false
                        controller.scheduleActionTimeout()
                    }
                    is ApiResult.Failure -> {
                        val error = result.error
                        // Only network errors at attempts 0 and 1 are retried, waiting 1 s and 2
                        // s. Any other failure, or a network failure at attempt 2 or above, clears
                        // recoveryScheduled and shows the error.
                        if (error is ApiFailure.Network && attempt < 2) {
                            controller.callUi.showStatus(result.error.userMessage)
                            // Retry with a doubling delay, starting at 1 s and capped at 4 s.
                            controller.handler.postDelayed(
                                RetryRunnable(controller, call, attempt, timestamp),
                                (1_000L * (1L shl attempt.coerceIn(0, 2))).coerceAtMost(4_000L)
                            )
                        } else {
                            controller.recoveryScheduled = false
                            controller.showError(result.error.userMessage)
                        }
                    }
                }
            }
        }
        return Unit
    }
}

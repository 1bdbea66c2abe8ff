/*
 * Routes broadcasts for several unrelated receivers through one class, with the constructor's kind
 * picking both the branch of onReceive and the type that target is cast to. Wi-Fi branches update
 * shared scan state on a WifiScanHolder or run a ScanResultTask on an executor. The NetworkMonitor
 * branch turns system actions into small integer codes for its listener. The CallSession branch
 * posts the intent as a CallIntentTask. The default branch finishes a CallActivity's pending
 * foreground start for one room.
 */
package app.startup

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import androidx.fragment.app.CallIntentTask
import androidx.fragment.app.PendingActions
import app.call.CallSession
import app.call.NetworkMonitor
import app.config.Logger2
import app.scan.WifiScanState
import app.system.SystemServiceHelper
import app.tasks.ScanResultTask
import app.wifi.WifiScanHolder
import com.obdavio.qinghuan.call.CallActivity
import java.util.concurrent.ThreadPoolExecutor

/**
 * Kind 0 expects PendingActions, 1 WifiScanHolder, 2 CallSession, 3 NetworkMonitor, 4 ignores
 * target, and any other value expects CallActivity; a mismatched target throws ClassCastException
 * on the first broadcast.
 */
class EventReceiver(target: Any, val kind: Int) : BroadcastReceiver() {

    val target: Any = target

    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                val activity = target as PendingActions
                activity.runPending()
            }

            1 -> {
                // A null context or intent makes the broadcast a no-op for this kind.
                if (context != null && intent != null) {
                    val manager = target as WifiScanHolder
                    try {
                        val action = intent.action
                        if (TextUtils.isEmpty(action)) {
                            return
                        }
                        // Only SCAN_RESULTS reaches the second try block; both state-change
                        // actions return after touching the holder, and any other action returns
                        // at once.
                        when (action) {
                            "android.net.wifi.SCAN_RESULTS" -> {
                                val current = manager.state
                                if (current != null && current.scanner != null) {
                                    val now = SystemClock.elapsedRealtime()
                                    val last = WifiScanState.lastScanMillis
                                    // Throttle window: with lastScanMillis at 10000 and now at
                                    // 14000 the gap of 4000 keeps the old value, while at 15000
                                    // the gap of 5000 stores the new time.
                                    if (now - last > 4900L) {
                                        WifiScanState.lastScanMillis = SystemClock.elapsedRealtime()
                                    }
                                }
                            }
                            "android.net.wifi.WIFI_STATE_CHANGED" -> {
                                val current = manager.state
                                if (current != null && current.scanner != null) {
                                    // Set only when a scanner is attached; the broadcast itself is
                                    // not otherwise acted on here.
                                    current.stateChanged = true
                                }
                                return
                            }
                            "android.net.wifi.STATE_CHANGE" -> {
                                val current = manager.state
                                if (current != null) {
                                    // Unlike the other two actions, this one clears the cached
                                    // info even when no scanner is attached.
                                    current.cachedInfo = null
                                }
                                return
                            }
                            else -> return
                        }
                    } catch (t: Throwable) {
                        // Any exception while reading or updating state is logged and ends
                        // handling, so the extras check below is skipped.
                        Logger2.error("Aps", "onReceive", t)
                        return
                    }
                    try {
                        val extras = intent.extras
                        if (extras != null && extras.getBoolean("resultsUpdated", true)) {
                            val current = manager.state
                            if (current != null) {
                                System.currentTimeMillis()
                            }
                        }
                    } catch (e: Throwable) {
                    }
                }
            }

            2 -> {
                val receiver = target as CallSession
                // Reading analytics and posting the task run under the session's monitor, so they
                // cannot interleave with other code synchronized on the same session; the intent
                // is passed on as received, possibly null.
                synchronized(receiver) {
                    val event = receiver.analytics
                    if (event != null) {
                        val task = CallIntentTask(receiver, intent, 16)
                        event.post(task)
                    }
                }
            }

            3 -> {
                val listener2 = target as NetworkMonitor
                if (intent != null) {
                    val client = listener2.listener
                    if (client != null) {
                        val action = intent.action
                        // Unknown actions map to -1 and are dropped; both location actions share
                        // code 1 and both Wi-Fi state actions share code 4.
                        val code = when (action) {
                            "android.location.PROVIDERS_CHANGED", "android.location.MODE_CHANGED" -> 1
                            "android.intent.action.AIRPLANE_MODE" -> 2
                            "android.net.conn.CONNECTIVITY_CHANGE" -> 3
                            "android.net.wifi.WIFI_STATE_CHANGED", "android.net.wifi.action.REQUEST_SCAN_ALWAYS_AVAILABLE" -> 4
                            "android.net.wifi.STATE_CHANGE" -> 5
                            "android.bluetooth.adapter.action.STATE_CHANGED" -> {
                                val state = intent.getIntExtra(
                                    "android.bluetooth.adapter.extra.STATE",
                                    0,
                                )
                                // Only final adapter states count: STATE_TURNING_ON gives -1, and
                                // a missing extra defaults to 0, which also gives -1.
                                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                                    8
                                } else {
                                    -1
                                }
                            }
                            "android.intent.action.SCREEN_ON", "android.intent.action.SCREEN_OFF" -> 6
                            "android.intent.action.ACTION_SHUTDOWN" -> 64
                            else -> -1
                        }
                        if (code != -1) {
                            // Shutdown goes straight to the listener as a long event with no
                            // payload, bypassing notifyChange.
                            if (code == 64) {
                                client.onSystemEvent(64L, null)
                            } else {
                                NetworkMonitor.notifyChange(listener2, code)
                            }
                        }
                    }
                }
            }

            4 -> {
                if (intent != null && intent.action == "android.net.wifi.SCAN_RESULTS") {
                    // Missing extras or a missing key both count as updated results.
                    val results = if (intent.extras == null) true else intent.extras!!.getBoolean("resultsUpdated", true)
                    val executor = SystemServiceHelper.getExecutor()
                    // The scan follow-up runs on the shared executor rather than on the broadcast
                    // thread, with this receiver and the updated flag as inputs.
                    val task = ScanResultTask(this, results, 2)
                    (executor as ThreadPoolExecutor).execute(task)
                }
            }

            else -> {
                val callActivity = target as CallActivity
                val roomId = intent?.getStringExtra("room_id").orEmpty()
                // Broadcasts for any room other than the one awaiting a foreground start are
                // ignored, as are blank room ids.
                if (roomId.isBlank() || roomId != callActivity.pendingStartRoomId) return
                // Clearing the marker first means a repeated broadcast for the same room fails the
                // check above and does nothing.
                callActivity.pendingStartRoomId = ""
                when (intent?.action) {
                    "com.obdavio.qinghuan.call.FOREGROUND_START_CONFIRMED" -> {
                        callActivity.foregroundRoomId = roomId
                        // Media starts only if this room was also waiting for media and its call
                        // is still live and not stopped locally; otherwise pendingRoomId stays
                        // set.
                        if (callActivity.pendingRoomId == roomId) {
                            val current = callActivity.currentCall
                            if (current != null && !current.ended && !callActivity.realtimeController.localStopped) {
                                callActivity.pendingRoomId = ""
                                callActivity.realtimeController.maybeStartMedia()
                            }
                        }
                        // A resume deferred earlier runs only while the activity is in the
                        // foreground; otherwise resumePending stays true.
                        if (callActivity.resumePending && callActivity.isInForeground()) {
                            callActivity.resumePending = false
                            callActivity.resumeCall()
                        }
                    }
                    "com.obdavio.qinghuan.call.FOREGROUND_START_FAILED" -> {
                        // The failure clears the media wait for whatever room was pending, but
                        // fails only a live call in this room.
                        callActivity.pendingRoomId = ""
                        val current = callActivity.currentCall
                        if (current != null && current.roomId == roomId && !current.ended) {
                            callActivity.failCall(current)
                        }
                    }
                }
            }
        }
    }
}

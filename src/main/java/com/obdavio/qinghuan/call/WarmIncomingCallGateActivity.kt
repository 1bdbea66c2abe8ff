/*
 * Shows a full-screen, lock-screen-capable gate for an incoming call, built from intent extras
 * holding a room id, an action wire value and a generation. Any invalid extra finishes the
 * activity at once. While it is open, the room is marked as retained in RealtimeSyncLifecycle. On
 * the first resume that finds verification not started, abandonVerification drops the matching
 * ticket from CallGateStore's registry, releases the room, shows a toast and finishes.
 * roomReleased makes sure the room is released at most once, whether through abandonVerification
 * or through onDestroy.
 */
package com.obdavio.qinghuan.call

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthSessionStore
import app.call2.CallGateStore
import app.call2.GateAction
import app.call2.IncomingCallGate
import app.call2.RealtimeSyncLifecycle
import app.call2.WindowFlagMode
import com.obdavio.qinghuan.network.ApiRequestSlot

class WarmIncomingCallGateActivity : AppCompatActivity() {
    /**
     * Set by onCreate only after the room id and action pass validation; it stays null when
     * onCreate finishes early.
     */
    var gate: IncomingCallGate? = null
    /**
     * Generation from the intent; onCreate finishes unless CallGateStore.isValidGeneration accepts
     * it, and a ticket is removed only if its generation equals this value.
     */
    private var generation: String = ""
    /**
     * Restored from saved state clamped to 0..3 and written back in onSaveInstanceState.
     */
    private var verificationAttempts = 0
    /**
     * Latch: once true, abandonVerification returns before releasing the room or finishing, and
     * onPause stops cancelling the request slot.
     */
    var verificationStarted = false
    /**
     * Ensures retainedRoomIds is cleared at most once per instance, either by abandonVerification
     * or by onDestroy.
     */
    private var roomReleased = false
    private val requestSlot = ApiRequestSlot()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * When run, it abandons the active gate, or just finishes if no gate was set.
     */
    private val timeoutTask = Runnable {
        gate?.let { abandonVerification(it) } ?: finish()
    }

    /**
     * Always unschedules the timeout and tries to drop this gate's ticket first, even on repeat
     * calls; the room release, toast and finish happen only on the first call because of the
     * verificationStarted latch.
     */
    fun abandonVerification(activeGate: IncomingCallGate) {
        mainHandler.removeCallbacks(timeoutTask)
        val sessionStore = AuthSessionStore(this)
        val gateRoomId = activeGate.roomId
        val gateGeneration = generation
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // With no saved session, the ticket is left alone, but the room is still released below.
        val session = sessionStore.loadSession()
        if (session != null) {
            val userId = session.user.id
            val token = session.token
            val registry = CallGateStore.registry
            // Locking the registry keeps the expiry sweep and the lookup-then-remove from
            // interleaving with other code synchronized on the same registry.
            synchronized(registry) {
                // Room ids must be non-blank, bounded and free of control characters.
                if (gateRoomId.isNotBlank() && gateRoomId.length <= 256 && gateRoomId.none { it.isISOControl() } &&
                    userId > 0L && token.isNotBlank() && CallGateStore.isValidGeneration(gateGeneration) &&
                    elapsedRealtime >= 0L
                ) {
                    // Expired tickets are purged first, so an expired ticket for this room is
                    // already gone before the lookup.
                    registry.tickets.entries.removeAll { registry.isExpired(it.value, elapsedRealtime) }
                    val ticket = registry.tickets[gateRoomId]
                    // Removes only a ticket owned by the signed-in user and issued for this exact
                    // generation; for example, a ticket for the same room from a different
                    // generation stays in place.
                    if (ticket != null && ticket.ownerUserId == userId && ticket.generation == gateGeneration) {
                        registry.tickets.remove(gateRoomId)
                    }
                }
            }
        }
        val roomId = activeGate.roomId
        if (verificationStarted) return
        verificationStarted = true
        if (!roomReleased) {
            roomReleased = true
            // Clears both the retained and pending marks for the room, whereas onDestroy clears
            // only the retained mark.
            if (roomId.isNotBlank() && roomId.length <= 256 && roomId.none { it.isISOControl() }) {
                RealtimeSyncLifecycle.retainedRoomIds.remove(roomId)
                RealtimeSyncLifecycle.pendingRoomIds.remove(roomId)
            }
        }
        Toast.makeText(this, "暂时无法核对来电，请稍后从清欢重试", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle gives 0; a saved value such as 7 is clamped to 3.
        verificationAttempts = savedInstanceState?.getInt(KEY_VERIFICATION_ATTEMPTS_STARTED, 0)?.coerceIn(0, 3) ?: 0
        val roomId = intent.getStringExtra(KEY_ROOM_ID).orEmpty()
        val actionValue = intent.getStringExtra(KEY_ACTION)
        val restoredGate =
            if (roomId.isNotBlank() && roomId.length <= 256 && roomId.none { it.isISOControl() }) {
                // The action string must exactly equal some GateAction wireValue; an unknown or
                // null action yields no gate.
                GateAction.entries.firstOrNull { it.wireValue == actionValue }?.let { IncomingCallGate(roomId, it) }
            } else {
                null
            }
        if (restoredGate == null) {
            finish()
            return
        }
        gate = restoredGate
        generation = intent.getStringExtra(KEY_GATE_GENERATION).orEmpty()
        // An invalid generation finishes the activity before any window setup or room retention.
        if (!CallGateStore.isValidGeneration(generation)) {
            finish()
            return
        }
        // Below API 27 only the deprecated window flags exist; API 27 to 29 use the activity
        // methods plus the flags; API 30 and later use the methods alone.
        val windowMode = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 -> WindowFlagMode.LEGACY_WINDOW_FLAGS
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q -> WindowFlagMode.ACTIVITY_METHODS_WITH_LEGACY_FLAGS
            else -> WindowFlagMode.ACTIVITY_METHODS_ONLY
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            if (windowMode == WindowFlagMode.ACTIVITY_METHODS_WITH_LEGACY_FLAGS) {
                @Suppress("DEPRECATION")
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Centered white status text on a black background, with -1 (MATCH_PARENT) filling the
        // window.
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0xFF000000.toInt())
            addView(TextView(this@WarmIncomingCallGateActivity).apply {
                text = "正在安全核对清欢来电…"
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 18f
                gravity = android.view.Gravity.CENTER
            }, FrameLayout.LayoutParams(-1, -1))
        })
        // The room is marked retained only after all validation passes; the same room-id checks
        // guard every add and remove.
        val retainedRoomId = requireNotNull(gate).roomId
        if (retainedRoomId.isNotBlank() && retainedRoomId.length <= 256 && retainedRoomId.none { it.isISOControl() }) {
            RealtimeSyncLifecycle.retainedRoomIds.add(retainedRoomId)
        }
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(timeoutTask)
        requestSlot.cancel()
        // A configuration change recreates the activity, so the room stays retained for the new
        // instance; only a real destroy releases it.
        if (!isChangingConfigurations) {
            gate?.let { activeGate ->
                val roomId = activeGate.roomId
                if (!roomReleased) {
                    roomReleased = true
                    if (roomId.isNotBlank() && roomId.length <= 256 && roomId.none { it.isISOControl() }) {
                        RealtimeSyncLifecycle.retainedRoomIds.remove(roomId)
                    }
                }
            }
        }
        super.onDestroy()
    }

    override fun onPause() {
        // Pausing always unschedules the timeout, but an in-flight request is cancelled only if
        // verification has not begun.
        mainHandler.removeCallbacks(timeoutTask)
        if (!verificationStarted) {
            requestSlot.cancel()
        }
        super.onPause()
    }

    override fun onPostResume() {
        super.onPostResume()
        if (verificationStarted) return
        val activeGate = gate ?: run {
            finish()
            return
        }
        // No verification request is made here; the first resume abandons at once, which shows the
        // toast and finishes, so later resumes return early.
        abandonVerification(activeGate)
    }

    private companion object {
        const val KEY_VERIFICATION_ATTEMPTS_STARTED = "warm_incoming_verification_attempts_started"
        const val KEY_ROOM_ID = "warm_incoming_room_id"
        const val KEY_ACTION = "warm_incoming_action"
        const val KEY_GATE_GENERATION = "warm_incoming_gate_generation"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Persists the clamped attempt count so that a recreated instance restores it in onCreate.
        outState.putInt(KEY_VERIFICATION_ATTEMPTS_STARTED, verificationAttempts)
        super.onSaveInstanceState(outState)
    }
}

/*
 * Handles the results of asynchronous requests with one callback class whose kind field picks the
 * branch: a teenager-mode status check, a safety-record lookup, a realtime call sync outcome, or a
 * blacklist check. Each branch casts target and payload to the types its caller passed. It then
 * tests whether the answer still belongs to the current request, through a slot's
 * complete(requestId) or RealtimeSyncLifecycle.canRunSync. A late or superseded response therefore
 * skips the branch's normal handling.
 */
package app.feed

import android.content.Context
import com.obdavio.qinghuan.chat.ChatSettingsActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.AgreeCallback
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.BlacklistPage
import com.obdavio.qinghuan.network.RemoteSafetyEvent
import com.obdavio.qinghuan.network.SafetyRecordPage
import com.obdavio.qinghuan.network.TeenagerModeStatus
import app.auth.AuthSessionStore
import app.bits.LongBitSet
import app.call2.ListenerMarker
import app.call2.RealtimeSyncLifecycle
import app.call2.RecoveryError
import app.call2.RecoveryNone
import app.call2.VerificationStatus
import app.call2.VerifiedCall
import app.callbacks.SafetyEventController
import app.settings.AlertUtils
import app.format.AmountFormatter

class ApiResultCallback(
    val target: Any?,
    val requestId: Long,
    val payload: Any?,
    val kind: Int
) : Function1<Any?, Unit> {
    /**
     * Builds the sync-outcome callback: the context becomes the target, the session bits become
     * the payload, and kind is fixed to 2.
     */
    constructor(target: Context, payload: LongBitSet, requestId: Long) : this(target, requestId, payload, 2)

    override fun invoke(input: Any?) {
        when (kind) {
            0 -> {
                val c = target as MainActivity
                val b = requestId
                val d = payload as AuthSessionStore
                (input as ApiResult<TeenagerModeStatus>).let {
                    // complete returns false for a stale requestId; the response is then dropped
                    // and teenagerModeRequested stays set.
                    if (!c.teenagerRequest.complete(b)) return
                    c.teenagerModeRequested = false
                    if (it is ApiResult.Success) {
                        // On success the stored user gets the new flag. With no saved session or
                        // user the store is left alone, yet an enabled flag still triggers the
                        // gate below.
                        val session = d.loadSession()
                        val user = session?.user
                        if (user != null) d.updateUser(user.copy(teenagerEnabled = it.value.enabled))
                        if (it.value.enabled) c.enforceTeenagerGate()
                    }
                }
            }
            1 -> {
                val c = target as SafetyEventController
                val b = requestId
                val d = payload as RemoteSafetyEvent
                (input as ApiResult<SafetyRecordPage>).let {
                    val slot = c.feedbackSlot
                    val a = c.activity
                    // The response is dropped when the slot no longer holds this request or the
                    // activity is finishing or destroyed. A failure, or a page with no record that
                    // is both received and has the event's reportRecordId, opens nothing.
                    if (!slot.complete(b) || a.isFinishing || a.isDestroyed) return
                    (it as? ApiResult.Success)?.value?.records
                        ?.firstOrNull { it.id == d.reportRecordId && it.direction == "received" }
                        ?.let { AmountFormatter.openSafetyRecordDetail(a, it) }
                }
            }
            2 -> {
                val c = target as Context
                val d = payload as LongBitSet
                val b = requestId
                (input as ListenerMarker).let {
                    // When the sync may no longer run, state is reset only if this callback
                    // belongs to the current generation and the owning session equals the payload.
                    // For example, a callback with requestId 7 arriving after generation has moved
                    // to 8 returns without touching anything.
                    if (!RealtimeSyncLifecycle.canRunSync(c, d, b)) {
                        if (b == RealtimeSyncLifecycle.generation &&
                            RealtimeSyncLifecycle.isSameSession(
                                RealtimeSyncLifecycle.ownerSession,
                                d
                            )
                        ) {
                            // Session and cooldown are cleared only when the payload no longer
                            // matches the session in AuthSessionStore; otherwise the reset keeps
                            // them.
                            val cleared = !d.matchesSession(AuthSessionStore(c))
                            RealtimeSyncLifecycle.resetState(
                                clearSession = cleared,
                                clearCooldown = cleared
                            )
                        }
                        return
                    }
                    // From here the request counts as finished, so the pending call and in-flight
                    // flag are cleared before any outcome is reported.
                    RealtimeSyncLifecycle.pendingCall = null
                    RealtimeSyncLifecycle.inFlight = false
                    when (it) {
                        is VerifiedCall -> {
                            val store = AuthSessionStore(c)
                            val binding = it.binding
                            // The AgreeCallback runs only if the stored session still matches the
                            // binding's bits and string. The sync is reported VERIFIED after that
                            // call either way.
                            store.runIfSessionMatches(
                                binding.bits,
                                binding.overflow as String,
                                AgreeCallback(c, it, 18)
                            )
                            RealtimeSyncLifecycle.handleSyncOutcome(
                                c,
                                d,
                                b,
                                VerificationStatus.VERIFIED
                            )
                        }

                        RecoveryNone -> {
                            // Room notifications are cleared before the NO_LONGER_AVAILABLE
                            // outcome is reported.
                            RealtimeSyncLifecycle.clearRoomNotifications(c)
                            RealtimeSyncLifecycle.handleSyncOutcome(
                                c,
                                d,
                                b,
                                VerificationStatus.NO_LONGER_AVAILABLE
                            )
                        }

                        RecoveryError -> RealtimeSyncLifecycle.handleSyncOutcome(
                            c,
                            d,
                            b,
                            VerificationStatus.RETRYABLE_FAILURE
                        )
                    }
                }
            }
            else -> {
                val c = target as ChatSettingsActivity
                val b = requestId
                val d = payload as HomePerson
                (input as ApiResult<BlacklistPage>).let {
                    // A stale requestId leaves blacklistPending set and skips the render below.
                    if (!c.blacklistSlot.complete(b)) return
                    c.blacklistPending = false
                    when (it) {
                        is ApiResult.Success -> {
                            // blacklistState is true when any returned entry is this person and
                            // false otherwise. On failure it is set to null, and the error message
                            // is kept.
                            c.blacklistState = it.value.entries.any { it.person.id == d.personId }
                            c.blacklistError = ""
                            c.lastBlacklistVersion = AlertUtils.blacklistVersion
                        }

                        is ApiResult.Failure -> {
                            c.blacklistState = null
                            c.blacklistError = it.error.userMessage
                        }
                    }
                    // Both outcomes re-render, so the cleared pending flag shows even after a
                    // failure.
                    c.renderContent()
                }
            }
        }
    }
}

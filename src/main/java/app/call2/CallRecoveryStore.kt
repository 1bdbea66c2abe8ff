/*
 * Persists one encrypted recovery record per user so an active call can be resumed, and decides
 * which request may end it. Each record lives in a private SharedPreferences file named by the
 * scope hash from c_2.s and is encrypted through ShareHelper. readDescriptor decrypts and
 * validates, writeDescriptor replaces the file, and clearStoredCall wipes the file and the
 * matching AndroidKeyStore alias. Reads and updates run under one shared LOCK so a
 * read-check-write is not interleaved.
 */
package app.call2

import android.content.Context
import app.json.JsonCodec
import app.qinghuan.share.ShareHelper
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor
import com.obdavio.qinghuan.network.RealtimeCall
import java.security.KeyStore
import java.util.UUID

class CallRecoveryStore(context: Context) {

    companion object {
        /**
         * Lives in the companion, so every store instance serialises on the same lock.
         */
        val LOCK = Any()
    }

    /**
     * Only the application context is kept, so a passed-in activity is not retained.
     */
    private val context = context.applicationContext
    private val jsonCodec = JsonCodec()

    fun acquireCall(
        actorUserId: Long,
        room: String,
        action: String,
    ): CallEndResult = synchronized(LOCK) {
        // Non-positive ids are refused with CallEndUnavailable.
        if (actorUserId <= 0L) return CallEndUnavailable
        val current = readDescriptor(actorUserId)
        // The reply uses the request id of whatever claim claimTerminal returns, which for a
        // reused claim need not be this fresh one.
        val requestId = UUID.randomUUID().toString()
        val claim = claimTerminal(
            descriptor = current,
            roomId = room,
            action = action,
            requestId = requestId,
        )
        when (claim) {
            is EmptyClaimResult -> CallEndUnavailable
            is Conflict -> CallEndPending(
                action = claim.claim.action,
                requestId = claim.claim.requestId,
            )

            is ReadyClaim -> {
                // A ready claim assumes a stored descriptor; requireNotNull throws if none exists.
                requireNotNull(current)
                val activeClaim = claim.claim
                // A new claim is saved into the descriptor before success is reported; a reused
                // claim is already stored, so nothing is written.
                if (!claim.reused && !writeDescriptor(
                        actorUserId,
                        current.copy(
                            updatedAtMillis = System.currentTimeMillis(),
                            terminalClaim = activeClaim,
                        ),
                    )
                ) {
                    CallEndUnavailable
                } else {
                    ReadyCreate(
                        requestId = activeClaim.requestId,
                        reused = claim.reused,
                    )
                }
            }
        }
    }

    fun clearStoredCall(actorUserId: Long): Boolean {
        // Takes no lock itself; it also runs from inside readDescriptor and saveCallState.
        val scopeHash = c_2.s(actorUserId)
        val cleared = context.getSharedPreferences(
            "qinghuan_realtime_call_recovery_v1_$scopeHash",
            Context.MODE_PRIVATE,
        ).edit()
            .clear()
            .commit()
        // Any keystore error counts as not cleared, so the result is true only when both the
        // preferences and the key are gone.
        val keyCleared = runCatching {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val alias = "qinghuan_realtime_call_recovery_aes_v1_$scopeHash"
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
            !keyStore.containsAlias(alias)
        }.getOrDefault(false)
        return cleared && keyCleared
    }

    fun saveCallState(actorUserId: Long, call: RealtimeCall): Boolean =
        synchronized(LOCK) {
            if (actorUserId <= 0L) return@synchronized false
            val direction = callDirection(actorUserId, call) ?: return@synchronized false
            val descriptor = readDescriptor(actorUserId)
            // An ended call wipes the record when nothing is stored or the record is this call; an
            // ended call for another record leaves it alone.
            if (call.ended) {
                if (descriptor == null || matchesCall(actorUserId, descriptor, call)) {
                    return@synchronized clearStoredCall(actorUserId)
                }
                return@synchronized false
            }
            if (descriptor != null) {
                if (!matchesCall(actorUserId, descriptor, call)) {
                    return@synchronized false
                }
                // States missing from stateRank rank -1. A lower rank than the stored one is
                // refused, so with stored rank 2 an update at rank 1 returns false, while an equal
                // rank is written.
                val nextRank = stateRank[call.state] ?: -1
                val currentRank = stateRank[descriptor.lastServerState] ?: -1
                if (nextRank < currentRank) {
                    return@synchronized false
                }
            }
            val next = buildRecoveryDescriptor(
                ownerUserId = actorUserId,
                call = call,
                now = System.currentTimeMillis(),
                existingClaim = descriptor?.terminalClaim,
            ) ?: return@synchronized false
            writeDescriptor(actorUserId, next)
        }

    fun loadDescriptor(actorUserId: Long): RealtimeCallRecoveryDescriptor? =
        synchronized(LOCK) { readDescriptor(actorUserId) }

    /**
     * Takes no lock; loadDescriptor is the locked wrapper.
     */
    fun readDescriptor(actorUserId: Long): RealtimeCallRecoveryDescriptor? {
        if (actorUserId <= 0) return null
        val scopeHash = c_2.s(actorUserId)
        val preferences = context.getSharedPreferences(
            "qinghuan_realtime_call_recovery_v1_$scopeHash",
            Context.MODE_PRIVATE,
        )
        val absent = runCatching {
            preferences.getString("payload", null) to preferences.getString("iv", null)
        }.getOrElse {
            clearStoredCall(actorUserId)
            return null
        }
        val (payload, iv) = absent
        // Both fields missing means nothing was saved; only one present is a broken record and is
        // wiped.
        if (payload == null && iv == null) return null
        if (payload == null || iv == null) {
            clearStoredCall(actorUserId)
            return null
        }
        // Stored state that cannot be decrypted, decoded or validated is wiped.
        val decoded = runCatching {
            jsonCodec.fromJson(
                ShareHelper.decryptPayload(scopeHash, payload, iv),
                RealtimeCallRecoveryDescriptor::class.java,
            )
        }
            .getOrNull()
            ?.takeIf { stored ->
                stored.schemaVersion == 1 &&
                    actorUserId > 0 &&
                    stored.ownerUserId == actorUserId &&
                    stored.roomId.isNotBlank() &&
                    stored.peerUserId.isNotBlank() &&
                    stored.mode in callModes &&
                    stored.direction in setOf("outgoing", "incoming") &&
                    stored.lastServerState in serverStates &&
                    stored.createdAtSeconds > 0L &&
                    stored.updatedAtMillis > 0L &&
                    stored.terminalClaim?.let { claim ->
                        claim.roomId == stored.roomId &&
                            claim.action in terminalActions &&
                            claim.claimedAtMillis > 0L &&
                            runCatching { UUID.fromString(claim.requestId) }.isSuccess
                    } ?: true
            }
        // A record is kept only at schema 1, for this user, with room and peer set, a known mode,
        // direction and server state, positive timestamps, and any claim matching the room with a
        // known action and a UUID request id.
        return decoded ?: run {
            clearStoredCall(actorUserId)
            null
        }
    }

    private fun writeDescriptor(
        actorUserId: Long,
        descriptor: RealtimeCallRecoveryDescriptor,
    ): Boolean {
        val scopeHash = c_2.s(actorUserId)
        return runCatching {
            val secret = jsonCodec.toJson(descriptor)
            val encrypted = ShareHelper.encryptPayload(scopeHash, secret)
            // Clearing before putting replaces the whole file; commit writes synchronously and
            // reports success, and any exception, including from encryption, yields false.
            context.getSharedPreferences("qinghuan_realtime_call_recovery_v1_$scopeHash", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .putString("payload", encrypted.payload)
                .putString("iv", encrypted.iv)
                .commit()
        }.getOrDefault(false)
    }
}

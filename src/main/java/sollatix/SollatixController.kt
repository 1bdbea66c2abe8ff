/*
 * Sends a greeting from the signed-in session to another user, with two guards. An in-process set
 * of "owner:target" keys stops concurrent sends to the same target. A pending record carrying a
 * request id is encrypted and committed before the network call, so later attempts send the same
 * request id. sendGreet resolves the session proof and maps ApiResult to AppResult. sollatix
 * validates the call, reserves the key, loads or creates the pending record, and then hands the
 * key, record and callback to SollatixResultHandler.
 */
package sollatix

import app.feed.AppResult
import app.feed.HomePerson
import account.storage.KeystoreAesCipher
import app.auth.SessionGate
import app.auth.SessionProof
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import java.security.MessageDigest
import java.util.UUID

internal class SollatixController(context: MainActivity) {
    private val apiClient = QinghuanApiClient(context.applicationContext)
    internal val authGate = SessionGate(context.applicationContext)
    internal val pendingStore = PendingSollatixStore(context.applicationContext)

    /** Greets a person from a home card as the signed-in session; the answer comes as an AppResult. */
    fun sendGreet(person: HomePerson, callback: (AppResult<*>) -> Unit) {
        // With no session proof, the call fails as Unauthorized and makes no network request.
        val proof = authGate.getSessionProof()
            ?: return callback(AppResult.Failure(ApiFailure.Unauthorized()))
        sollatix(proof, person.personId) { result ->
            callback(
                when (result) {
                    is ApiResult.Success -> AppResult.Success(result.value)
                    is ApiResult.Failure -> AppResult.Failure(result.error)
                },
            )
        }
    }

    /**
     * Each early return calls the callback once. After the send starts, SollatixResultHandler
     * receives the callback together with the reserved key.
     */
    fun sollatix(
        sessionProof: SessionProof,
        targetUserId: String,
        callback: (ApiResult<*>) -> Unit,
    ) {
        val ownerUserId = sessionProof.ownerUserId
        val cleanTarget = targetUserId.trim()
        if (!authGate.isProofValid(sessionProof)) {
            callback(ApiResult.Failure(ApiFailure.Unauthorized()))
            return
        }
        // The target must be a positive decimal with no leading zero and must not be the caller's
        // own id. " 0012 " trims to "0012" and is rejected, and owner 5 cannot target "5".
        if (!cleanTarget.matches(Regex("[1-9][0-9]*")) || cleanTarget == ownerUserId.toString()) {
            callback(ApiResult.Failure(ApiFailure.Business(-1, "目标用户无效，请刷新后重试")))
            return
        }
        // For owner 5 and target 12, the key is "5:12".
        val key = "$ownerUserId:$cleanTarget"
        synchronized(inFlightKeys) {
            // If the key is already present, another call owns it, so this call fails without
            // touching the set.
            if (!inFlightKeys.add(key)) {
                callback(ApiResult.Failure(ApiFailure.Business(-1, "招呼正在发送，请稍候")))
                return
            }
        }
        // Hex SHA-256 of the greeting bundle that a stored pending request must match.
        val availableMessageHash = MessageDigest.getInstance("SHA-256")
            .digest("qinghuan-sollatix-message-v1:server-approved-greeting-bundle-v1".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val loadedPending = pendingStore.loadPending(ownerUserId, cleanTarget)
        // A stored record bound to a different message hash is cleared so its request id is not
        // reused.
        if (loadedPending != null && loadedPending.messageHash != availableMessageHash) {
            pendingStore.clearPending(
                userId = ownerUserId,
                targetUserId = cleanTarget,
            )
        }
        // The record is read again after the possible clear. If it matches, it is reused.
        // Otherwise a fresh lowercase UUID record is created, and it must be saved before anything
        // is sent.
        val pendingStarted = pendingStore.loadPending(
            userId = ownerUserId,
            targetUserId = cleanTarget,
        )?.takeIf { it.messageHash == availableMessageHash } ?: PendingSollatix(
            requestId = UUID.randomUUID().toString().lowercase(),
            messageHash = availableMessageHash,
            targetUserId = cleanTarget,
            restored = true,
        ).also { fresh ->
            if (!savePending(ownerUserId, cleanTarget, fresh)) {
                // Releases the reservation because no handler will exist to release it.
                synchronized(inFlightKeys) {
                    inFlightKeys.remove(key)
                }
                callback(ApiResult.Failure(ApiFailure.Configuration("无法安全保存搭讪请求")))
                return
            }
        }
        // While the pending record stays stored, every attempt for this pair sends the same
        // request id.
        apiClient.sendSollatixGreetingForSession(
            sessionProof = sessionProof,
            targetUserId = cleanTarget,
            requestId = pendingStarted.requestId,
            callback = SollatixResultHandler(
                controller = this,
                session = sessionProof,
                requestKey = key,
                callback = callback,
                currentPending = pendingStarted,
                userId = ownerUserId,
                targetIdText = cleanTarget,
            ),
        )
    }

    /**
     * Only checks that a session proof exists. The status query uses targetUserId exactly as
     * given, without trimming or validation.
     */
    fun checkSollatixStatus(targetUserId: String, callback: (ApiResult<*>) -> Unit) {
        val sessionProof = authGate.getSessionProof()
        if (sessionProof == null) {
            callback(ApiResult.Failure(ApiFailure.Unauthorized()))
            return
        }
        apiClient.sollatixStatus(targetUserId, callback)
    }

    // Encrypts and commits a new pending request; false when it is invalid or cannot be stored safely.
    private fun savePending(ownerUserId: Long, targetUserId: String, pending: PendingSollatix): Boolean =
        synchronized(PendingSollatixStore.lock) {
            // Rejects the record and writes nothing in any of these cases: the validator fails,
            // the store cannot build a slot, the slot's target differs, secure storage is
            // unavailable, the plaintext is outside 1 to 1024 bytes, or encryption throws.
            if (!SollatixValidator.isValid(pending)) return@synchronized false
            val slot = pendingStore.buildKey(ownerUserId, targetUserId)
            if (slot == null || pending.targetUserId != slot.targetUserId || !pendingStore.isSecureStorageAvailable()) {
                return@synchronized false
            }
            val plaintext = pendingStore.serializeRecord(pending).toByteArray(Charsets.UTF_8)
            if (plaintext.size !in 1..1024) return@synchronized false
            val encrypted = runCatching {
                KeystoreAesCipher.encrypt(
                    purpose = "sollatix",
                    ownerHash = slot.userHash,
                    aad = PendingSollatixStore.associatedData(slot),
                    clear = plaintext,
                )
            }.getOrNull() ?: return@synchronized false
            // Writes schema 1, payload and IV in one commit and returns the commit result.
            pendingStore.pendingPrefs.edit()
                .putInt(pendingStore.schemaKey(slot), 1)
                .putString(pendingStore.payloadKey(slot), encrypted.payload)
                .putString(pendingStore.ivKey(slot), encrypted.initializationVector)
                .commit()
        }

    internal companion object {
        /**
         * Shared by every controller in the process, so each access is wrapped in synchronized on
         * this set.
         */
        val inFlightKeys = mutableSetOf<String>()
    }
}

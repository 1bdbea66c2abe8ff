/*
 * Settles one network result for either of two flows, chosen by branch: 0 for a greeting request
 * made through the first secondary constructor, 1 for a conversation-read request made through the
 * second. The untyped source, handler and expected fields hold different objects in each flow and
 * are cast back in the matching method, so a primary-constructor call whose branch does not fit
 * its arguments throws ClassCastException. Both paths check the reply against what was sent and
 * decide whether the local pending item is dropped. The greeting path removes requestKey from
 * SollatixController.inFlightKeys, while the read path passes it to ConversationReadRepository.
 */
package sollatix

import app.auth.SessionProof
import app.chat.ConversationReadRepository
import app.chat.PendingConversationRead
import app.chat.PendingReadValidator
import com.obdavio.qinghuan.network.SollatixGreetingResult
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.ReadConversationResult

internal class SollatixResultHandler internal constructor(
    private val branch: Int,
    private val source: Any,
    private val handler: Any,
    private val requestKey: String,
    private val callback: (ApiResult<*>) -> Unit,
    private val userId: Long,
    private val peerUserId: String,
    private val expected: Any
) : (ApiResult<*>) -> Unit {

    constructor(
        controller: SollatixController,
        session: SessionProof,
        requestKey: String,
        callback: (ApiResult<*>) -> Unit,
        currentPending: PendingSollatix,
        userId: Long,
        targetIdText: String
    ) : this(0, controller, session, requestKey, callback, userId, targetIdText, currentPending)

    constructor(
        pendingRead: PendingConversationRead,
        repository: ConversationReadRepository,
        requestKey: String,
        callback: (ApiResult<*>) -> Unit,
        userId: Long,
        peerUserId: String,
        firstCandidate: String
    ) : this(1, pendingRead, repository, requestKey, callback, userId, peerUserId, firstCandidate)

    private fun onSollatixResult(result: ApiResult<*>) {
        val controller = source as SollatixController
        val session = handler as SessionProof
        val currentPending = expected as PendingSollatix
        // The session is checked before the reply is looked at, so a stale proof keeps the pending
        // record and reports Unauthorized.
        if (!controller.authGate.isProofValid(session)) {
            val unauthorizedResult = ApiResult.Failure(ApiFailure.Unauthorized())
            synchronized(SollatixController.inFlightKeys) {
                SollatixController.inFlightKeys -= requestKey
            }
            callback(unauthorizedResult)
            return
        }

        val settledResult = when (result) {
            is ApiResult.Success -> {
                val greeting = result.value as SollatixGreetingResult
                // Success counts only if the reply echoes the pending requestId and holds at least
                // one message, with no repeated ids, each sent by this user to this peer; two
                // messages sharing id "7" fail.
                val validGreeting = greeting.requestId == currentPending.requestId &&
                    greeting.messages.isNotEmpty() &&
                    greeting.messages.map { message -> message.id }.distinct().size == greeting.messages.size &&
                    greeting.messages.all { message ->
                        message.mine &&
                            message.fromUserId == userId.toString() &&
                            message.toUserId == peerUserId
                    }
                if (validGreeting) {
                    controller.pendingStore.clearPending(userId, peerUserId)
                    result
                } else {
                    // A rejected success keeps the pending record, so a retry can reuse the same
                    // requestId.
                    ApiResult.Failure(ApiFailure.Parsing("服务器未确认本次完整招呼，请使用同一请求重试"))
                }
            }
            is ApiResult.Failure -> {
                // Network and parsing failures keep the pending record for a retry, and any other
                // failure drops it.
                when (result.error) {
                    is ApiFailure.Network,
                    is ApiFailure.Parsing -> Unit
                    else -> controller.pendingStore.clearPending(userId, peerUserId)
                }
                result
            }
        }

        // The key is removed under the set's own monitor before the callback runs.
        synchronized(SollatixController.inFlightKeys) {
            SollatixController.inFlightKeys -= requestKey
        }
        callback(settledResult)
    }

    private fun onReadResult(result: ApiResult<*>) {
        val pendingRead = source as PendingConversationRead
        val repository = handler as ConversationReadRepository
        val firstCandidate = expected as String
        when (result) {
            is ApiResult.Success -> {
                val readResult = result.value as ReadConversationResult
                // Every echoed field must equal the pending read, and the counters must not be
                // negative; otherwise the pending read is kept and a parsing failure is reported.
                val matchesPending = PendingReadValidator.isValid(pendingRead) &&
                    readResult.requestId == pendingRead.requestId &&
                    readResult.peerUserId == pendingRead.peerUserId &&
                    readResult.readThroughMessageId == pendingRead.throughMessageId &&
                    readResult.unreadCount >= 0 &&
                    readResult.updatedAtSeconds >= 0
                if (!matchesPending) {
                    ConversationReadRepository.finishRequest(
                        requestKey,
                        ApiResult.Failure(ApiFailure.Parsing("服务器未确认本次会话已读状态，请稍后重试")),
                        callback
                    )
                    return
                }

                // The pending read is dropped only after the server confirmed it.
                repository.discardPending(userId, peerUserId)
                // Message ids are numeric strings: compare them by length first, then lexically.
                val safeFirst = firstCandidate.trimStart('0')
                val safeFinal = pendingRead.throughMessageId.trimStart('0')
                // For example, firstCandidate "0120" against through id "95" compares "120" with
                // "95": lengths 3 and 2 give a positive result, so firstToResolve stays "0120" and
                // a further sync starts. With "95" against "120", resolve is true, firstToResolve
                // equals the through id and the request finishes with success.
                val shouldResolve = if (safeFirst.length != safeFinal.length) {
                    safeFirst.length.compareTo(safeFinal.length)
                } else {
                    safeFirst.compareTo(safeFinal)
                } < 0
                val firstToResolve = if (shouldResolve) pendingRead.throughMessageId else firstCandidate
                if (firstToResolve == pendingRead.throughMessageId) {
                    ConversationReadRepository.finishRequest(requestKey, ApiResult.Success(Unit), callback)
                } else {
                    repository.syncConversationRead(
                        userId,
                        peerUserId,
                        firstToResolve,
                        requestKey,
                        callback
                    )
                }
            }
            is ApiResult.Failure -> {
                // As with greetings, network and parsing failures keep the pending read, and other
                // failures discard it before the request finishes.
                when (result.error) {
                    is ApiFailure.Network,
                    is ApiFailure.Parsing -> Unit
                    else -> repository.discardPending(userId, peerUserId)
                }
                ConversationReadRepository.finishRequest(requestKey, result, callback)
            }
        }
    }

    /**
     * Picks the flow from branch only: 0 runs the greeting path, and any other value runs the read
     * path.
     */
    override fun invoke(result: ApiResult<*>) {
        if (branch == 0) onSollatixResult(result) else onReadResult(result)
    }
}

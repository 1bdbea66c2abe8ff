/*
 * Callbacks that each receive an ApiResult from a network call, check or reclassify it, update
 * shared pending state, then pass the result on. GiftSendCompletion and TextSendCoordinator accept
 * a success only when the response echoes the identifying fields of the pending request, and
 * otherwise turn it into a Parsing failure. Network and Parsing failures count as ambiguous: the
 * pending gift is kept, or the text is logged as FAILED_AMBIGUOUS, while other failures clear
 * pending state. RecommendationCoordinator ends an in-flight recommendation load under
 * RecommendationRepository.lock: it checks that the session is unchanged, caches a sanitized
 * snapshot or sets a retry deadline, and detaches the waiting callbacks, which it calls only after
 * leaving the lock.
 */
package callbacks

import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.GiftSendResult
import com.obdavio.qinghuan.network.PeoplePage
import com.obdavio.qinghuan.network.TextSendResult
import sollatix.CallRouteKind
import sollatix.FeedResult
import sollatix.FetchFailed
import sollatix.FetchUpdated
import sollatix.OwnerHandle
import sollatix.RecommendationRepository
import sollatix.RecommendationSanitizer
import sollatix.RecommendedPeopleCache
import sollatix.RecommendedPeopleSnapshot
import sollatix.RequestKey
import app.chat.ChatCallback
import app.chat.ChatIdentityManager
import app.chat.PendingText
import com.bumptech.glide.c_2

// Keeps the stored pending gift only while the outcome is ambiguous (network or parsing failure).
internal class GiftSendCompletion(
    private val pending: PendingGiftSend,
    private val coordinator: GiftSendCoordinator,
    private val sessionUserId: Long?,
    private val sessionToken: String?,
    private val pendingKey: String,
    private val onResult: ApiResultHandler
) : (ApiResult<GiftSendResult>) -> Unit {
    override fun invoke(outcome: ApiResult<GiftSendResult>) {
        val normalizedResult: ApiResult<GiftSendResult> = when (outcome) {
            is ApiResult.Success -> {
                val value = outcome.value
                // For example, a response reporting quantity 2 against a pending quantity of 1
                // becomes a Parsing failure, which keeps the pending gift stored for a retry.
                if (ConsentConstants.isValidPendingGift(pending) &&
                    value.requestId == pending.requestId &&
                    value.giftId == pending.giftId &&
                    value.recipientId == pending.recipientId &&
                    value.quantity == pending.quantity
                ) {
                    // Uses the session id and token captured when the send started, not the
                    // current session.
                    coordinator.clearPending(sessionUserId, sessionToken)
                    outcome
                } else {
                    ApiResult.Failure(ApiFailure.Parsing("服务器未确认本次礼物结果，请按原礼物重试"))
                }
            }
            is ApiResult.Failure -> {
                val error = outcome.error
                // Business, Unauthorized and other definite failures clear the pending gift, while
                // Network and Parsing failures leave it stored.
                if (error !is ApiFailure.Network && error !is ApiFailure.Parsing) {
                    coordinator.clearPending(sessionUserId, sessionToken)
                }
                outcome
            }
        }
        // Runs for every outcome and passes on the normalized result, not the raw one.
        GiftSendCoordinator.complete(pendingKey, normalizedResult, onResult)
    }
}

/**
 * Completion callback for one recommendation fetch identified by lookupKey; fallback is carried
 * inside every FetchFailed it produces.
 */
internal class RecommendationCoordinator(
    private val fallback: RecommendedPeopleSnapshot?,
    private val lookupKey: RequestKey,
    private val repository: RecommendationRepository,
    private val ownerUserId: Long,
    private val sessionToken: String?,
    private val feed: CallRouteKind
) : (ApiResult<PeoplePage>) -> Unit {
    override fun invoke(outcome: ApiResult<PeoplePage>) {
        // Read once and used both as the snapshot time and as the base of the retry deadline.
        val completedAt = System.currentTimeMillis()
        var result: FeedResult = when (outcome) {
            is ApiResult.Success -> {
                val snapshot = RecommendationSanitizer.sanitize(
                    RecommendedPeopleSnapshot(completedAt, outcome.value.people)
                )
                // A snapshot that sanitize rejects becomes a Parsing failure that still carries
                // the fallback.
                if (snapshot == null) {
                    FetchFailed(ApiFailure.Parsing("推荐资料不完整，请稍后重试"), fallback)
                } else {
                    FetchUpdated(snapshot, network = true)
                }
            }
            is ApiResult.Failure -> FetchFailed(outcome.error, fallback)
        }

        val pending = synchronized(RecommendationRepository.lock) {
            // With no entry left for this key there are no waiting callbacks, so nothing is
            // notified and the cache is not written.
            val entry = RecommendationRepository.inFlightLoads[lookupKey] ?: return@synchronized emptyList()
            val currentSession = repository.authStore.currentSession()
            val currentOwnerUserId = currentSession?.user?.id
            if (currentOwnerUserId != ownerUserId || currentSession?.token != sessionToken) {
                // The session changed while loading: waiting callers get an unauthorized failure.
                RecommendationRepository.inFlightLoads.remove(lookupKey)
                // This replaces even a successful result, so a snapshot fetched for an old session
                // is never cached.
                result = FetchFailed(ApiFailure.Unauthorized(), fallback)
                val listeners = entry.callbacks.toList()
                entry.callbacks.clear()
                return@synchronized listeners
            }
            entry.inFlight = false
            when (val current = result) {
                is FetchUpdated -> {
                    val cache = repository.cache
                    // The cache lock is taken inside the repository lock; an owner id of 0 or less
                    // skips the write but still clears the entry.
                    synchronized(RecommendedPeopleCache.LOCK) {
                        if (ownerUserId > 0L) {
                            cache.writeSnapshot(OwnerHandle(c_2.s(ownerUserId)), feed, current.snapshot)
                        }
                    }
                    entry.lastFailure = null
                    entry.retryAfterMillis = 0L
                    // Only success removes the entry; a failure leaves it in the map with
                    // lastFailure and retryAfterMillis set.
                    RecommendationRepository.inFlightLoads.remove(lookupKey)
                }
                is FetchFailed -> {
                    entry.lastFailure = current.error
                    // Branches are tried in order, so a Network failure whose message contains
                    // either phrase gets 90 s; a plain Network failure at completedAt 1_000_000
                    // gives retryAfterMillis 1_015_000.
                    val retryDelayMillis = when {
                        current.error is ApiFailure.Business && current.error.code == 429 -> 90_000L
                        current.error.userMessage.contains("频繁") ||
                            current.error.userMessage.contains("稍后再试") -> 90_000L
                        current.error is ApiFailure.Network || current.error is ApiFailure.Parsing -> 15_000L
                        else -> 30_000L
                    }
                    entry.retryAfterMillis = completedAt + retryDelayMillis
                }
            }
            // Copying and clearing under the lock hands each callback to exactly one completion.
            val listeners = entry.callbacks.toList()
            entry.callbacks.clear()
            listeners
        }
        // Callbacks run outside the lock on the calling thread, and all of them receive the final
        // result.
        pending.forEach { it(result) }
    }
}

/**
 * Handles a text send result the same way GiftSendCompletion handles a gift, except that ambiguous
 * outcomes are recorded through the event logger.
 */
internal class TextSendCoordinator(
    private val pendingText: PendingText,
    private val sessionUserId: String,
    private val destinationUserId: String,
    private val manager: ChatIdentityManager,
    private val pendingKey: String,
    private val callback: ChatCallback
) : (ApiResult<TextSendResult>) -> Unit {
    override fun invoke(outcome: ApiResult<TextSendResult>) {
        val requestId = pendingText.requestId
        val sendLog = manager.eventLogger
        val normalizedResult: ApiResult<TextSendResult> = when (outcome) {
            is ApiResult.Success -> {
                val message = outcome.value.message
                // Accepts only a plain text echo of this request, sent by the session user to the
                // destination, with no media and zero duration.
                if (outcome.value.requestId == requestId &&
                    message.fromUserId == sessionUserId &&
                    message.toUserId == destinationUserId &&
                    message.mine &&
                    message.messageType == "TIMTextElem" &&
                    message.mediaUrl.isEmpty() &&
                    message.durationSeconds == 0
                ) {
                    // A confirmed send drops the pending identity and cancels the logged request.
                    manager.removeIdentity(sessionUserId, destinationUserId)
                    sendLog.cancelRequest(sessionUserId, requestId)
                    outcome
                } else {
                    // A success that does not match is logged as FAILED_AMBIGUOUS with category
                    // "Parsing".
                    manager.eventLogger.enqueueMessage(
                        sessionUserId,
                        destinationUserId,
                        pendingText.requestId,
                        "text",
                        pendingText.message,
                        null,
                        "FAILED_AMBIGUOUS",
                        "Parsing"
                    )
                    ApiResult.Failure(ApiFailure.Parsing("服务器未确认本次消息，请重试"))
                }
            }
            is ApiResult.Failure -> {
                val failure = outcome.error
                if (failure is ApiFailure.Network || failure is ApiFailure.Parsing) {
                    val status = "FAILED_AMBIGUOUS"
                    // The class simple name becomes the category, for example "Network" for
                    // ApiFailure.Network.
                    val category = failure::class.java.simpleName
                    manager.eventLogger.enqueueMessage(
                        sessionUserId,
                        destinationUserId,
                        pendingText.requestId,
                        "text",
                        pendingText.message,
                        null,
                        status,
                        category
                    )
                } else {
                    // Definite failures are treated like a confirmed outcome: the pending identity
                    // is dropped and the request is cancelled.
                    manager.removeIdentity(sessionUserId, destinationUserId)
                    sendLog.cancelRequest(sessionUserId, requestId)
                }
                outcome
            }
        }
        // Always completes the pending entry for pendingKey with the normalized result.
        ChatIdentityManager.finishPending(pendingKey, normalizedResult, callback)
    }
}

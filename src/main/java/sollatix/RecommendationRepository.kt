/*
 * load() checks the session and serves a fresh cached snapshot unless a refresh is forced.
 * Otherwise, under the shared lock, it joins or starts the single request for its RequestKey, or
 * answers at once with the last failure while backing off. The response goes to a
 * RecommendationCoordinator that holds this repository, the key and the cached snapshot. The
 * companion's set and map are shared by every instance and guarded by lock.
 */
package sollatix

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.auth.AuthSessionStore
import app.feed.AppResult
import callbacks.RecommendationCoordinator
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.QinghuanApiClient

/**
 * The recommended people of the home and encounter tabs, per signed-in owner and feed: a fresh
 * cached snapshot is served from RecommendedPeopleCache, otherwise one request per owner, token
 * and feed is sent and every waiting caller gets its result (RecommendationCoordinator).
 */
internal class RecommendationRepository(context: Context) {
    val appContext: Context = context.applicationContext
    val authStore = AuthSessionStore(appContext)
    val cache = RecommendedPeopleCache(appContext)
    private val apiClient = QinghuanApiClient(appContext)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns null when no one is signed in, when the owner's cache was cleared since their last
     * load, or when there is no fresh snapshot.
     */
    fun getCachedRecommendations(feed: CallRouteKind = CallRouteKind.ALL): RecommendedPeopleSnapshot? {
        val ownerUserId = authStore.loadSession()?.user?.id ?: return null
        synchronized(lock) {
            if (ownerUserId in clearedAccounts) return null
        }
        return cache.getFreshSnapshot(ownerUserId, feed, System.currentTimeMillis())
    }

    fun loadRecommendedPeople(forceRefresh: Boolean, scope: RecommendationScope, callback: (FeedResult) -> Unit) {
        load(forceRefresh, scope.feed, callback)
    }

    fun loadRecommendedPeople(
        forceRefresh: Boolean,
        feed: CallRouteKind,
        callback: (AppResult<RecommendedPeopleSnapshot>) -> Unit
    ) {
        // Updated becomes Success with its snapshot, and Failed becomes Failure with its error.
        load(forceRefresh, feed) { result ->
            when (result) {
                is FeedResult.Updated -> callback(AppResult.Success(result.snapshot))
                is FeedResult.Failed -> callback(AppResult.Failure(result.error))
            }
        }
    }

    private fun load(forceRefresh: Boolean, feed: CallRouteKind, callback: (FeedResult) -> Unit) {
        val session = authStore.loadSession()
        val ownerUserId = session?.user?.id
        if (session == null || ownerUserId == null) {
            // With no session or no user id, the answer is Unauthorized with no cached people.
            deliver(callback, FeedResult.Failed(ApiFailure.Unauthorized(), null))
            return
        }
        val now = System.currentTimeMillis()
        // The snapshot is read even on a forced refresh, so a backoff answer and the coordinator
        // can still carry it.
        val cached = cache.getFreshSnapshot(ownerUserId, feed, now)
        if (!forceRefresh && cached != null) {
            deliver(callback, FeedResult.Updated(cached, network = false))
            return
        }
        // Callers with the same owner, token hash and feed share one request state, and a new
        // token gets a separate one.
        val key = RequestKey(ownerUserId, c_2.s(ownerUserId) + session.token.hashCode(), feed)
        val send: Boolean
        var refused: FeedResult? = null
        synchronized(lock) {
            // A load puts the owner's cache back in use, so getCachedRecommendations stops
            // returning null for them.
            clearedAccounts.remove(ownerUserId)
            val state = inFlightLoads.getOrPut(key) { RequestState() }
            val failure = state.lastFailure
            // Backoff applies only while nothing is in flight. If retryAfterMillis is now + 5000,
            // loads are refused for 5 seconds, but a running request still accepts waiters.
            if (!state.inFlight && failure != null && now < state.retryAfterMillis) {
                // Still backing off after a failure: answer with it and the cached people.
                refused = FeedResult.Failed(failure, cached)
                send = false
            } else {
                // Every accepted caller waits, and only the first caller while the state is idle
                // sends the request.
                state.callbacks.add(callback)
                send = !state.inFlight
                state.inFlight = true
            }
        }
        refused?.let {
            deliver(callback, it)
            return
        }
        // A request for this key is already running, and this callback waits in state.callbacks.
        if (!send) return
        apiClient.recommendedPeople(
            feed.key,
            RecommendationCoordinator(cached, key, this, ownerUserId, session.token, feed)
        )
    }

    private fun deliver(callback: (FeedResult) -> Unit, result: FeedResult) {
        // The callback is always posted, even on the main thread, so it never runs inside load().
        mainHandler.post { callback(result) }
    }

    companion object {
        val lock = Any()
        /** Owners whose cached recommendations were wiped (sign-out, purge) since their last load. */
        val clearedAccounts: MutableSet<Long> = HashSet()
        internal val inFlightLoads: MutableMap<RequestKey, RequestState> = HashMap()
        /**
         * This is a second name for the same map, not a copy.
         */
        internal val pendingLoads: MutableMap<RequestKey, RequestState> get() = inFlightLoads
    }
}

/*
 * Runs a server lookup for the signed-in owner's pending realtime call, but only while neither
 * MainActivity nor CallActivity is resumed. scheduleSync is the entry point: it binds state to an
 * owner session, then defers, queues behind an in-flight lookup, waits out the cooldown through a
 * delayed ResumeRunnable, or starts at once through startPendingCall. Every lookup and delayed
 * runnable carries the generation it began under, and resetState bumps generation so canRunSync
 * rejects older work. handleSyncOutcome applies a 1, 2 and 4 second retry backoff and then a
 * cooldown. The activity callbacks keep the visibility flags current, drop and defer work when a
 * main or call screen resumes, and release it when those screens go away.
 */
package app.call2

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.auth.AuthSessionStore
import app.bits.LongBitSet
import app.bits.ResumeCheck
import app.callback3.HexEncoder
import app.feed.ApiResultCallback
import app.startup.StartupTask
import com.bumptech.glide.d_2
import com.bumptech.glide.manager.r_2
import com.obdavio.qinghuan.QinghuanApplication
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.QinghuanApiClient
import java.util.Collections
import java.util.IdentityHashMap

object RealtimeSyncLifecycle : Application.ActivityLifecycleCallbacks {
    @Volatile
    var app: QinghuanApplication? = null
    var mainVisible = false
    var callVisible = false
    /**
     * Starts at 0, which canRunSync rejects; the first scheduleSync resets state, making it 1.
     */
    var generation = 0L
    var ownerSession: LongBitSet? = null
    /**
     * Set by startPendingCall and cleared only by resetState.
     */
    var inFlight = false
    /**
     * Set when scheduleSync arrives during a lookup, so handleSyncOutcome runs one more lookup
     * after the cooldown.
     */
    var queuedAfterCooldown = false
    /**
     * handleSyncOutcome treats this as the count of earlier retries; resetState and the queued
     * path set it to 0.
     */
    @JvmField
    var retryAttempt = 0
    var pendingCall: r_2? = null
    @JvmField
    var scheduledQuery: ResumeRunnable? = null
    var deferred = false
    /**
     * Uptime deadline, 35 seconds after deferral, after which a deferred sync is not rerun.
     */
    var deferUntilMillis = 0L
    /**
     * Uptime before which a new lookup must wait; startPendingCall sets it one second ahead.
     */
    var cooldownUntilMillis = 0L
    val pendingRoomIds = mutableSetOf<String>()
    val retainedRoomIds = LinkedHashSet<String>()
    val roomRunnables = mutableMapOf<String, Runnable>()
    val roomGenerations = mutableMapOf<String, String>()
    val resumeCheckRunnable = ResumeCheck(14)
    val sequenceGate = HexEncoder(3)

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Identity-based, so activities are matched by reference rather than by equals.
     */
    val resumedActivities: MutableSet<Activity> = Collections.newSetFromMap(IdentityHashMap())

    /**
     * Runs the StartupTask inline when already on the main looper and posts it otherwise.
     */
    fun dispatchToMain(context: Context) {
        val task = StartupTask(context.applicationContext, 2)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
            return
        }
        mainHandler.post(task)
    }

    /**
     * Abandons all queued, scheduled and in-flight work; the session and cooldown survive unless
     * asked.
     */
    fun resetState(clearSession: Boolean, clearCooldown: Boolean) {
        // Wraps to 1 rather than overflowing, so generation stays positive and passes canRunSync's
        // check.
        generation = if (generation == Long.MAX_VALUE) 1L else generation + 1L
        pendingCall?.cancel()
        pendingCall = null
        scheduledQuery?.let(mainHandler::removeCallbacks)
        scheduledQuery = null
        inFlight = false
        queuedAfterCooldown = false
        deferred = false
        deferUntilMillis = 0L
        retryAttempt = 0
        if (clearSession) ownerSession = null
        if (clearCooldown) cooldownUntilMillis = 0L
    }

    /**
     * Returns null when there is no stored session, the user id is missing or not positive, or the
     * token is blank.
     */
    fun loadOwnerSession(application: QinghuanApplication): LongBitSet? {
        val session = AuthSessionStore(application).loadSession() ?: return null
        val userId = session.user?.id?.takeIf { it > 0L } ?: return null
        val token = session.token.takeUnless { it.isBlank() } ?: return null
        return LongBitSet(userId, token)
    }

    // The name the sync and startup callers use for clearRoomNotifications.
    fun clearPendingRooms(context: Context) = clearRoomNotifications(context)

    fun clearRoomNotifications(context: Context) {
        // Iterates over a copied union of the room keys, so removing entries inside the loop is
        // allowed.
        for (roomId in (pendingRoomIds + retainedRoomIds + roomGenerations.keys).toList()) {
            val roomGeneration = roomGenerations.remove(roomId)
            pendingRoomIds.remove(roomId)
            roomRunnables.remove(roomId)?.let(mainHandler::removeCallbacks)
            d_2.cancelRealtimeNotification(context, roomId, roomGeneration)
            // Only rooms that had a generation entry are removed from the shared registry, under
            // its lock.
            if (roomGeneration != null) {
                val registry = RoomGenerationTracker.registry
                synchronized(registry) {
                    registry.rooms.remove(roomId)
                }
            }
        }
        pendingRoomIds.clear()
        retainedRoomIds.clear()
        // roomRunnables can hold keys found in none of the three sets, so their callbacks are
        // removed here too.
        for (runnable in roomRunnables.values) {
            mainHandler.removeCallbacks(runnable)
        }
        roomRunnables.clear()
        roomGenerations.clear()
        // runCatching swallows any failure from the notification manager; tagged notifications
        // must be cancelled with both tag and id.
        runCatching {
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            // 4102 is the id used for the realtime call notifications
            val callNotifications = notificationManager.activeNotifications.filter { it.id == 4102 }
            for (notification in callNotifications) {
                val tag = notification.tag
                if (tag == null) {
                    notificationManager.cancel(notification.id)
                } else {
                    notificationManager.cancel(tag, notification.id)
                }
            }
        }
    }

    /**
     * Example: retryAttempt 0 gives attempt 1 and a 1 s delay, 2 gives 4 s, and 3 gives no
     * backoff, which sets a 1 s cooldown and resets state.
     */
    fun handleSyncOutcome(context: Context, session: LongBitSet, generation: Long, outcome: SyncOutcome) {
        // Read before the retry branch clears the flag, so a retryable failure takes priority over
        // a queued request.
        val queued = queuedAfterCooldown
        when {
            outcome == SyncOutcome.RETRYABLE_FAILURE -> {
                queuedAfterCooldown = false
                val attempt = retryAttempt + 1
                val backoff = when (attempt) {
                    1 -> 1_000L
                    2 -> 2_000L
                    3 -> 4_000L
                    else -> null
                }
                if (backoff == null) {
                    cooldownUntilMillis = SystemClock.uptimeMillis() + 1_000L
                    resetState(clearSession = false, clearCooldown = false)
                    return
                }
                scheduleDelayedQuery(context, session, generation, backoff, attempt)
            }
            queued -> {
                queuedAfterCooldown = false
                retryAttempt = 0
                val now = SystemClock.uptimeMillis()
                // Waits out what remains of the cooldown: with cooldownUntilMillis 5000 and now
                // 4300 the delay is 700 ms, and 0 once it has passed.
                scheduleDelayedQuery(context, session, generation, (cooldownUntilMillis - now).coerceAtLeast(0L), null)
            }
            else -> resetState(clearSession = false, clearCooldown = false)
        }
    }

    fun hasVisibleScreen(): Boolean = mainVisible || callVisible
    /**
     * True only when a live resumed activity other than main or call exists while neither of those
     * screens is visible.
     */
    fun hasOtherResumedActivity(): Boolean = resumedActivities.any {
        it !is MainActivity && it !is CallActivity && !it.isFinishing && !it.isDestroyed
    } && !hasVisibleScreen()

    fun scheduleSync(session: LongBitSet) {
        val hostApp = app ?: return
        // Sessions that no longer match the stored auth session are ignored; a different owner
        // session resets everything, cooldown included.
        if (!session.matchesSession(AuthSessionStore(hostApp))) return
        if (!isSameSession(ownerSession, session)) {
            resetState(clearSession = true, clearCooldown = true)
            ownerSession = session
        }
        val now = SystemClock.uptimeMillis()
        val delay = (cooldownUntilMillis - now).coerceAtLeast(0L)
        when {
            hasVisibleScreen() -> {
                deferred = true
                deferUntilMillis = SystemClock.uptimeMillis() + 35_000L
            }
            inFlight -> queuedAfterCooldown = true
            // An already scheduled lookup absorbs this request.
            scheduledQuery != null -> Unit
            delay > 0L -> scheduleDelayedQuery(hostApp, session, generation, delay, null)
            else -> startPendingCall(hostApp, session, generation)
        }
    }

    fun updateVisibleScreens() {
        mainVisible = resumedActivities.any { it is MainActivity }
        callVisible = resumedActivities.any { it is CallActivity }
    }

    fun refreshResumeCheck() {
        // Removing before posting keeps at most one pending post of the resume check.
        mainHandler.removeCallbacks(resumeCheckRunnable)
        if (hasOtherResumedActivity()) {
            mainHandler.post(resumeCheckRunnable)
        }
    }

    // A sync deferred by a visible call screen only runs if its deadline has not passed yet
    fun releaseDeferredSync() {
        if (!hasVisibleScreen() && deferred) {
            deferred = false
            val now = SystemClock.uptimeMillis()
            val until = deferUntilMillis
            deferUntilMillis = 0L
            if (now > 0L && until >= now) {
                ownerSession?.let { scheduleSync(it) }
            }
        }
    }

    fun isSameSession(current: LongBitSet?, candidate: LongBitSet): Boolean {
        if (current == null) return false
        // The token is held in overflow; sessions match only with a positive user id in bits,
        // equal bits, and an equal, non-blank token.
        val currentToken = current.overflow as String
        val candidateToken = candidate.overflow as String
        return current.bits > 0L &&
            candidate.bits == current.bits &&
            !currentToken.isBlank() &&
            candidateToken == currentToken
    }

    fun scheduleDelayedQuery(context: Context, session: LongBitSet, generation: Long, delayMillis: Long, attempt: Int?) {
        // Only one delayed lookup may exist; a call while one is scheduled, or one that fails
        // canRunSync, does nothing.
        if (canRunSync(context, session, generation) && scheduledQuery == null) {
            val runnable = ResumeRunnable(context, session, generation, attempt)
            scheduledQuery = runnable
            mainHandler.postDelayed(runnable, delayMillis.coerceAtLeast(0L))
        }
    }

    @JvmStatic
    fun canRunSync(context: Context, session: LongBitSet, generation: Long): Boolean {
        val currentGeneration = this.generation
        val sessionValid = isSameSession(ownerSession, session) &&
            session.matchesSession(AuthSessionStore(context))
        val visible = hasVisibleScreen()
        // All four must hold: positive generation, equal to the current one, same valid session,
        // and no main or call screen visible.
        return generation > 0L && generation == currentGeneration && sessionValid && !visible
    }

    @JvmStatic
    fun startPendingCall(context: Context, session: LongBitSet, generation: Long) {
        if (!canRunSync(context, session, generation)) {
            return
        }
        queuedAfterCooldown = false
        // The in-flight flag and the one-second cooldown are set before the request is issued.
        inFlight = true
        cooldownUntilMillis = SystemClock.uptimeMillis() + 1_000L

        val completion = ApiResultCallback(context, session, generation)
        val applicationContext = context.applicationContext
        val authStore = AuthSessionStore(applicationContext)
        val authSession = authStore.loadSession()
        val userId = authSession?.user?.id?.takeIf { it > 0L }
        val token = authSession?.token.orEmpty()
        val localPendingStore: PendingRealtimeCallStore
        val recoveryStore: CallRecoveryStore
        val apiClient: QinghuanApiClient
        var handle: r_2? = null

        if (userId == null || token.isBlank()) {
            // Without a usable stored user id and token, the completion is called at once with
            // NoSession.
            completion(NoSession)
        } else {
            val requestSession = LongBitSet(userId, token)
            localPendingStore = PendingRealtimeCallStore(applicationContext)
            val mirror = localPendingStore.snapshot(userId)
            recoveryStore = CallRecoveryStore(applicationContext)
            apiClient = QinghuanApiClient(applicationContext)
            handle = r_2(2)
            handle.a(
                apiClient.pendingRealtimeCall(
                    callback = CallRecoveryCallback(
                        requestSession,
                        authStore,
                        completion,
                        localPendingStore,
                        userId,
                        mirror,
                        apiClient,
                        recoveryStore,
                        handle,
                    )
                )
            )
        }

        // If the completion already ran and changed the generation or cleared inFlight, the new
        // handle is cancelled instead of being kept.
        if (!canRunSync(context, session, generation) || !inFlight) {
            handle?.cancel()
            return
        }
        pendingCall = handle
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Removing the activity and refreshing the flags first lets releaseDeferredSync see
        // whether any main or call screen is still visible.
        resumedActivities.remove(activity)
        updateVisibleScreens()
        releaseDeferredSync()
        refreshResumeCheck()
    }

    override fun onActivityPaused(activity: Activity) {
        resumedActivities.remove(activity)
        updateVisibleScreens()
        releaseDeferredSync()
        refreshResumeCheck()
    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivities.add(activity)
        updateVisibleScreens()
        if (activity is MainActivity || activity is CallActivity) {
            // Work in progress is dropped while a call screen is shown and picked up again once it is released
            val hadPendingWork = inFlight || scheduledQuery != null || queuedAfterCooldown || deferred
            // Example: if a lookup is in flight when MainActivity resumes, the bumped generation
            // makes canRunSync reject it, and the 35-second deferral lets a pause within that
            // window start it again.
            resetState(clearSession = false, clearCooldown = false)
            if (hadPendingWork) {
                deferred = true
                deferUntilMillis = SystemClock.uptimeMillis() + 35_000L
            }
            // Room notifications are cleared whenever a main or call screen comes to the front.
            app?.let { clearRoomNotifications(it) }
        }
        refreshResumeCheck()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }
}

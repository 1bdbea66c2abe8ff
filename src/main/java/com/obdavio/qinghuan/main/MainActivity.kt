/*
 * Hosts the app's five-tab main screen and runs the work that follows the activity lifecycle.
 * onCreate builds the bottom navigation and picks the first tab. onResume throttles version,
 * teenager-mode and discovery requests, starts realtime and message polling, and checks for an
 * unfinished call. refreshCallRecovery loads the stored recovery descriptor and starts a
 * room-status lookup through fetchRoomStatus. applyRecoveredCall, reconcilePendingCreate and
 * replayTerminalClaim then decide whether to adopt, end or preserve the call. Every path updates
 * pendingCall, pendingDescriptor, activeRoomId and dialogRoomId before renderRecoveryBar redraws
 * the return bar. Each request goes through an ApiRequestSlot, which onPause and onDestroy cancel.
 */
package com.obdavio.qinghuan.main

import sollatix.ActivityAttachment
import sollatix.HeightPreferenceStore
import sollatix.CallRouteKind
import sollatix.LocationFetcher
import sollatix.PersonCache
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.emoji2.text.l_2
import androidx.fragment.app.i0_2
import androidx.fragment.app.m0_2
import androidx.lifecycle.Lifecycle
import app.auth.AuthSessionStore
import app.ui.binding.ListItemBinding
import callbacks.ActivityCallbacks
import callservice.CallServiceLauncher
import app.call2.ApplicationLock
import app.call2.CallActivityTracker
import app.call2.CallIntentAction
import app.call2.CallIntentMatcher
import callstate.CallRecoveryRules
import app.call2.CallRecoveryStore
import callstate.PendingCallSnapshot
import app.call2.PendingRealtimeCallStore
import app.call2.ReadyCreate
import callstate.RecoveryTrace
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.SplashActivity
import com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RealtimeCall
import com.obdavio.qinghuan.settings.SafetySettingsActivity
import com.obdavio.qinghuan.ui.PullToRefreshScrollView
import com.obdavio.qinghuan.ui.StickyHeaderScrollView
import app.realtime.ConnectivityListeners
import connectivity.ConnectivityMonitor
import discovery.SubtitleFetcher
import app.splash.RootLayoutWatcher
import java.util.concurrent.atomic.AtomicBoolean
import push.OfflineRecheckRoute
import realtime.RealtimeManager
import screens.AccessLevelCallback
import app.feed.ActivityClickListener
import app.feed.ApiResultCallback
import app.feed.CallRecoveryClickListener
import app.feed.ClickHandler
import app.feed.DynamicFeedController
import app.feed.EncounterController
import app.feed.EndCallClickListener
import app.feed.FeedRunnable
import app.feed.HomeController
import app.feed.MainLazyFactory
import screens.MainListener
import app.feed.MainTimerTask
import app.feed.MainActivityCallback
import app.feed.MessagesScreen
import screens.NavTabClickListener
import app.feed.ProfileScreen
import screens.QaCallStatusStub
import app.feed.RealtimeCallEndHandler
import screens.RealtimeCallStateCallback
import screens.RecoveryStatusCallback
import session.UserScopedSession
import shared.SharedCallback
import shared.SharedFactory
import support.CallAdoptionRecord
import support.PermissionFlows
import views.ChildViews
import widget.AppPermission
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import android.widget.PopupMenu
import app.auth.AgreementType
import app.auth.LegalLinks
import app.call2.CallMode
import app.callbacks.ReportReason
import app.feed.DialogVariant
import app.feed.DynamicPost
import app.feed.HomePerson
import app.feed.IssueVariant
import app.feed.MenuNavigationAction
import app.feed.ProfileRow
import app.social.ListMode
import app.util3.ChatNavigator
import com.obdavio.qinghuan.assets.WalletActivity
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.invite.InvitationActivity
import com.obdavio.qinghuan.match.SpeedMatchActivity
import com.obdavio.qinghuan.assets.MembershipActivity
import com.obdavio.qinghuan.network.RemotePerson
import com.obdavio.qinghuan.people.NearbyActivity
import com.obdavio.qinghuan.people.SearchActivity
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.profile.AlbumActivity
import com.obdavio.qinghuan.profile.MyProfileActivity
import events.EventLogger
import reports.ReportLauncher

/**
 * The main activity, and the target of the tab controllers' callbacks. Most state is public or
 * internal so that the listener, callback and controller classes built with `this` can read and
 * change it.
 */
class MainActivity : AppCompatActivity() {
    /**
     * True while a message refresh is running. scheduleMessageRefresh then sets refreshPending
     * instead of posting a second refresh. onPause clears it only when cancelling messagesRequest
     * returns true.
     */
    var messagesRefreshBusy = false
    /**
     * When true, scheduleNavRefresh schedules no further refresh. onResume resets it to false.
     */
    var refreshPaused = false
    /**
     * Picks the delay in scheduleNavRefresh: 0 gives 2 s, 1 gives 4 s, 2 gives 8 s, 3 gives 16 s,
     * and anything higher gives 30 s. scheduleMessageRefresh resets it to 0.
     */
    var refreshBackoffStep = 0
    /**
     * Records that a refresh was asked for while one was busy. scheduleNavRefresh then posts the
     * refresh at once instead of after the backoff delay.
     */
    var refreshPending = false
    /**
     * Set by fetchRoomStatus. While it is true, refreshCallRecovery starts no second room lookup.
     * It is cleared when there is no matching session, or when onPause cancels an open lookup.
     */
    @JvmField var roomLookupInFlight = false
    /**
     * The last server call accepted for recovery. renderRecoveryBar prefers it over the descriptor
     * unless the call has ended.
     */
    @JvmField var pendingCall: RealtimeCall? = null
    /**
     * The stored recovery descriptor that is shown while no live call is known. It is also kept
     * after an identity mismatch, so the bar stays visible.
     */
    @JvmField internal var pendingDescriptor: RealtimeCallRecoveryDescriptor? = null
    /**
     * Holds at most one recovery dialog. Every show path dismisses the previous dialog first, and
     * onPause dismisses it too.
     */
    internal var recoveryDialog: StyledDialog? = null
    /**
     * True only between a full onResume and onPause. An early return from onResume, either from
     * the teenager gate or from the QA route, leaves it unchanged.
     */
    var active = false
    lateinit var binding: ListItemBinding
    var homeController: HomeController? = null
    var encounterController: EncounterController? = null
    var dynamicController: DynamicFeedController? = null
    var messagesController: MessagesScreen? = null
    var profileController: ProfileScreen? = null
    /**
     * The last unread count, already clamped to 0 or more. selectNavTab re-renders the badge from
     * it after each tab switch.
     */
    var unreadCount = 0
    /**
     * onResume resets it, so enforceTeenagerGate opens the gate activity at most once per resume.
     */
    var teenagerGateShown = false
    /**
     * Limits the teenager-mode request to one until onPause cancels an open request, which makes
     * it eligible again.
     */
    var teenagerModeRequested = false
    /**
     * Together with lastDiscoveryFetch, this limits discovery loads. A new fetch starts only when
     * none is marked requested and 60 s have passed since the last recorded fetch.
     */
    var discoveryRequested = false
    var lastDiscoveryFetch = 0L
    /**
     * The elapsedRealtime value of the last version check. It drives the 30-second throttle in
     * onResume.
     */
    var lastVersionCheck = 0L
    /**
     * When true, onResume skips the version check entirely.
     */
    var versionCheckDisabled = false
    /** Whether the last recovered call was handed to a CallActivity launch. */
    var recoveryLaunched = false
    @JvmField val resultLauncher = registerForActivityResult(m0_2(2), ActivityCallbacks(this, 1))
    /**
     * A main-thread handler that runs hideReturnTaskRunnable and the home FeedRunnable.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Created on first use. onResume starts its poll task once, onPause suspends it, and onDestroy
     * clears its handler, observers and pending events.
     */
    val realtimeManagerLazy = lazy { RealtimeManager(this) }
    /**
     * Stores the selected tab as its R.string.nav_* label id. That id is the key used by navItems,
     * selectNavTab and the saved instance state entry "selected_nav".
     */
    var selectedNav = R.string.nav_home
    /**
     * One slot per request kind. begin() gives a request token that attach() binds to the call's
     * handle, and cancel() returns true when it actually dropped an open request.
     */
    internal val startupRequest = ApiRequestSlot()
    internal val teenagerRequest = ApiRequestSlot()
    internal val discoveryRequest = ApiRequestSlot()
    internal val messagesRequest = ApiRequestSlot()
    internal val roomStatusRequest = ApiRequestSlot()
    internal val versionRequest = ApiRequestSlot()
    /**
     * The integer picks what each MainLazyFactory builds. Each value is cast to its concrete type
     * where it is used, such as apiClient() for index 8 and the location helper for index 0.
     */
    val apiClientLazy = lazy(MainLazyFactory(this, 8))
    val promptPreferencesLazy = lazy(MainLazyFactory(this, 9))
    val locationHelperLazy = lazy(MainLazyFactory(this, 0))
    val pushRegistrarLazy = lazy(MainLazyFactory(this, 1))
    val insetsApplierLazy = lazy(MainLazyFactory(this, 2))
    val qaRouteEnabledLazy = lazy(SharedFactory(2))
    val eventBusLazy = lazy(MainLazyFactory(this, 3))
    /**
     * The same instance must be added in onCreate and removed in onDestroy, so that
     * ConnectivityListeners does not keep a destroyed activity.
     */
    val connectionListener = MainListener(this, 0)
    /**
     * Runs messageRefreshTask. All of its callbacks are removed in onDestroy, and the refresh task
     * is also removed in onPause.
     */
    val refreshHandler = Handler(Looper.getMainLooper())
    var pendingRoute = ""
    val recoveryStoreLazy = lazy(MainLazyFactory(this, 5))
    val pendingStoreLazy = lazy(MainLazyFactory(this, 6))
    /**
     * The room whose recovery is currently tracked. isCurrentRecovery compares against it, and an
     * empty value means none.
     */
    @JvmField var activeRoomId = ""
    /**
     * The room that already has a dialog or a finished decision. While it equals the descriptor's
     * room, refreshCallRecovery(false) does not look that room up again. Setting it to an empty
     * value allows a new lookup.
     */
    @JvmField var dialogRoomId = ""
    val messageRefreshTask = MainTimerTask(this, 1)
    val pollHandler = Handler(Looper.getMainLooper())
    val resumeTaskV3 = MainTimerTask(this, 2)
    val hideReturnTaskRunnable = MainTimerTask(this, 0)

    companion object {
        const val INITIAL_STATE = 0
        const val ZERO = INITIAL_STATE

        @JvmStatic
        internal fun startRecoveryTrace(
            activity: MainActivity,
            userId: Long,
            call: RealtimeCall,
            descriptor: RealtimeCallRecoveryDescriptor,
            record: CallAdoptionRecord?
        ): RecoveryTrace? {
            System.currentTimeMillis()
            if (record != null) throw NullPointerException()
            return null
        }

        // Returns the route whose `route` string equals the extra. It returns null when the extra
        // is missing or matches no entry.
        @JvmStatic
        fun parseRecheckRoute(intent: Intent): OfflineRecheckRoute? {
            val route = intent.getStringExtra("com.obdavio.qinghuan.extra.OFFLINE_PUSH_RECHECK_ROUTE")
            val recheckRoute = OfflineRecheckRoute.entries.firstOrNull { it.route == route }
            // The extra is removed after it is read, so a later re-read of the same intent, as
            // onCreate and onNewIntent both do, does not act on the same route twice.
            intent.removeExtra("com.obdavio.qinghuan.extra.OFFLINE_PUSH_RECHECK_ROUTE")
            return recheckRoute
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is inflated without a parent and later set as the content view. Each required
        // child is looked up by id.
        val view = layoutInflater.inflate(R.layout.activity_main, null, false)
        // missingView throws an NPE that names the missing resource, so a layout that lacks any
        // required view fails here, at creation.
        val callReturnBar = ChildViews.find(view, R.id.callReturnBar) as LinearLayout?
            ?: missingView(view, R.id.callReturnBar)
        val callReturnStatus = ChildViews.find(view, R.id.callReturnStatus) as TextView?
            ?: missingView(view, R.id.callReturnStatus)
        val callReturnTitle = ChildViews.find(view, R.id.callReturnTitle) as TextView?
            ?: missingView(view, R.id.callReturnTitle)
        val contentContainer = ChildViews.find(view, R.id.contentContainer) as FrameLayout?
            ?: missingView(view, R.id.contentContainer)
        val navDynamic = ChildViews.find(view, R.id.navDynamic) as LinearLayout?
            ?: missingView(view, R.id.navDynamic)
        val navEncounter = ChildViews.find(view, R.id.navEncounter) as LinearLayout?
            ?: missingView(view, R.id.navEncounter)
        val navHome = ChildViews.find(view, R.id.navHome) as LinearLayout?
            ?: missingView(view, R.id.navHome)
        val navMessages = ChildViews.find(view, R.id.navMessages) as LinearLayout?
            ?: missingView(view, R.id.navMessages)
        // The icon view is only checked for presence. It is not passed to the binding.
        if (ChildViews.find(view, R.id.navMessagesIcon) as ImageView? == null) {
            missingView(view, R.id.navMessagesIcon)
        }
        val unreadBadge = ChildViews.find(view, R.id.navMessagesUnreadBadge) as TextView?
            ?: missingView(view, R.id.navMessagesUnreadBadge)
        val navProfile = ChildViews.find(view, R.id.navProfile) as LinearLayout?
            ?: missingView(view, R.id.navProfile)
        // The root must be a LinearLayout, because both the binding and setContentView take it as
        // one.
        val rootLayout = view as LinearLayout
        binding = ListItemBinding(
            rootLayout, callReturnBar, callReturnStatus, callReturnTitle, contentContainer,
            navDynamic, navEncounter, navHome, navMessages, unreadBadge, navProfile
        )
        setContentView(rootLayout)
        onBackPressedDispatcher.addCallback(this, i0_2(this, 2))
        // Passes the launching intent and a fresh session store to ApplicationLock before any tab
        // is built. onNewIntent does the same for later intents.
        ApplicationLock.handleIntent(AuthSessionStore(this), intent)
        ConnectivityListeners.listeners.add(connectionListener)
        // 青少年模式下隐藏主应用内容。
        binding.rootLayout.visibility =
            if (AuthSessionStore(this).load()?.user?.teenagerEnabled == true) View.INVISIBLE else View.VISIBLE
        binding.contentLayout.setOnClickListener(ActivityClickListener(this, 2))
        // Pairs each tab view with its label id. onNewIntent and selectTab rebuild the same five
        // views in the same order, so that order has to stay the same in all three places.
        val navItems = listOf(
            (binding.topDivider as LinearLayout) to R.string.nav_home,
            (binding.leftGroup as LinearLayout) to R.string.nav_encounter,
            binding.actionsLayout to R.string.nav_dynamic,
            (binding.bottomDivider as LinearLayout) to R.string.nav_messages,
            (binding.rightGroup as LinearLayout) to R.string.nav_profile
        )
        for ((navView, navId) in navItems) {
            navView.setOnClickListener(NavTabClickListener(this, navView, navId, navItems))
        }
        // The route is read and removed before the tab is chosen, so only this creation sees it.
        val recheckRoute = parseRecheckRoute(intent)
        // Saved state wins over the intent. After a recreation with the profile tab selected,
        // profile is restored. On a fresh start, MESSAGE_RECHECK opens the messages tab and any
        // other case opens home.
        selectedNav = savedInstanceState?.getInt("selected_nav", R.string.nav_home)
            ?: if (recheckRoute == OfflineRecheckRoute.MESSAGE_RECHECK) R.string.nav_messages else R.string.nav_home
        // A saved id that matches no tab falls back to the first pair, which is home.
        val initialNav = navItems.find { pair -> pair.second == selectedNav } ?: navItems.first()
        selectNavTab(initialNav.first, initialNav.second, navItems.map { pair -> pair.first })
        // The root view is only watched while it is visible. In teenager mode it is INVISIBLE and
        // is skipped here.
        if (binding.rootLayout.visibility == View.VISIBLE) {
            (insetsApplierLazy.value as RootLayoutWatcher).watchRootLayout(binding.rootLayout)
        }
    }

    private fun missingView(root: View, id: Int): Nothing =
        throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

    /**
     * Handles intents delivered to the running instance.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent)
        ApplicationLock.handleIntent(AuthSessionStore(this), intent)
        // A message recheck switches straight to the messages tab. Any other recognised route only
        // triggers a message refresh, and only while the activity is resumed. A missing route does
        // nothing.
        when (parseRecheckRoute(intent)) {
            null -> Unit
            OfflineRecheckRoute.MESSAGE_RECHECK -> {
                selectNavTab(
                    binding.bottomDivider as LinearLayout,
                    R.string.nav_messages,
                    listOf(
                        binding.topDivider as LinearLayout,
                        binding.leftGroup as LinearLayout,
                        binding.actionsLayout,
                        binding.bottomDivider as LinearLayout,
                        binding.rightGroup as LinearLayout
                    )
                )
            }
            else -> {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) scheduleMessageRefresh()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Version check throttle. It runs when no check was made yet, when the clock reads earlier
        // than the last check, or when 30 s or more have passed. For example, with the last check
        // at 100000 ms, a resume at 125000 skips it and a resume at 130000 runs it.
        if (!versionCheckDisabled) {
            val nowMs = SystemClock.elapsedRealtime()
            val lastCheck = lastVersionCheck
            if (lastCheck <= 0L || nowMs < lastCheck || nowMs - lastCheck >= 30_000L) {
                lastVersionCheck = nowMs
                // Every request is begun on its slot and the returned handle is attached, so a
                // later cancel() can reach it.
                val request = versionRequest.begin()
                versionRequest.attach(request, apiClient().appVersion(9, "1.1.0", MainActivityCallback(this, request, 0)))
            }
        }
        // Resetting the flag first lets enforceTeenagerGate open the gate again on this resume.
        teenagerGateShown = false
        // With teenager mode on, onResume stops here. Polling, the recovery check and tab
        // refreshes are all skipped, and active stays false.
        if (enforceTeenagerGate()) return
        // QA 路由只刷新通话恢复状态。
        if (qaRouteEnabledLazy.value as Boolean) {
            refreshCallRecovery(false)
            renderRecoveryBar()
            return
        }
        // 刷新青少年模式状态。
        if (!teenagerModeRequested) {
            val sessionStore = AuthSessionStore(this)
            val session = sessionStore.load()
            if (session != null && session.user != null) {
                teenagerModeRequested = true
                val request = teenagerRequest.begin()
                teenagerRequest.attach(
                    request,
                    apiClient().teenagerMode(AccessLevelCallback(this, request, sessionStore, 0))
                )
            }
        }
        // Discovery needs any stored session. The 60-second gap is measured with elapsedRealtime,
        // like the version check.
        if (!discoveryRequested && AuthSessionStore(this).load() != null) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            if (lastDiscoveryFetch <= 0L || elapsedRealtime - lastDiscoveryFetch >= 60_000L) {
                discoveryRequested = true
                val request = discoveryRequest.begin()
                discoveryRequest.attach(request, SubtitleFetcher(this).load(MainActivityCallback(this, request, 1)))
            }
        }
        (eventBusLazy.value as ConnectivityMonitor).refresh(SharedCallback(9))
        val realtimeManager = realtimeManagerLazy.value as RealtimeManager
        val pollTask = realtimeManager.pollTask
        val realtimeHandler = realtimeManager.handler
        // The started flag keeps the poll task to one chain. removeCallbacks before post drops any
        // copy that is already queued.
        if (!realtimeManager.started) {
            realtimeManager.started = true
            realtimeHandler.removeCallbacks(pollTask)
            realtimeHandler.post(pollTask)
        }
        // With false, a room-status lookup starts only for a room that has no dialog or decision
        // yet.
        refreshCallRecovery(false)
        active = true
        // The resume task is removed and then posted again, so that exactly one queued copy
        // exists.
        pollHandler.apply {
            removeCallbacks(resumeTaskV3)
            post(resumeTaskV3)
        }
        refreshPaused = false
        // Posted: inside onResume the lifecycle is still STARTED, which scheduleMessageRefresh waits out.
        refreshHandler.post { scheduleMessageRefresh() }
        // renderRecoveryBar runs before the visibility check, so the check sees the current
        // recovery state. When the bar is shown, hideReturnTaskRunnable runs after 1 s.
        handler.removeCallbacks(hideReturnTaskRunnable)
        renderRecoveryBar()
        if (binding.contentLayout.visibility == View.VISIBLE) {
            handler.postDelayed(hideReturnTaskRunnable, 1000L)
        }
        // Only the visible tab's controller is refreshed. The other tabs refresh when they are
        // selected.
        if (selectedNav == R.string.nav_profile) profileController?.refresh()
        if (selectedNav == R.string.nav_dynamic) dynamicController?.onResume()
        // The messages screen is reloaded whatever the tab, and created if needed. This keeps the
        // unread badge current through renderMessageUnread.
        messagesScreen().reload()
        // The home tab is reactivated, refreshed and asked to prompt for location. Its
        // FeedRunnable is posted so that it runs after this pass.
        if (selectedNav == R.string.nav_home) {
            homeController?.setActive(true)
            homeController?.onRefreshRequested()
            maybePromptLocation()
            homeController?.let { handler.post(FeedRunnable(it, 3)) }
        }
        if (selectedNav == R.string.nav_encounter) encounterController?.onResume()
    }

    override fun onPause() {
        // dialogRoomId is left as it is. The next refreshCallRecovery(false) therefore does not
        // reopen a dialog for the same room.
        recoveryDialog?.dismiss()
        recoveryDialog = null
        (realtimeManagerLazy.value as RealtimeManager).suspendRealtime()
        homeController?.setActive(false)
        active = false
        pollHandler.removeCallbacks(resumeTaskV3)
        handler.removeCallbacks(hideReturnTaskRunnable)
        refreshHandler.removeCallbacks(messageRefreshTask)
        refreshPending = false
        // Each in-flight flag is reset only when cancel() returned true, because a request that
        // already finished has set its own flag.
        startupRequest.cancel()
        if (teenagerRequest.cancel()) teenagerModeRequested = false
        if (discoveryRequest.cancel()) discoveryRequested = false
        if (messagesRequest.cancel()) messagesRefreshBusy = false
        if (roomStatusRequest.cancel()) roomLookupInFlight = false
        // super.onPause runs last, after all cleanup.
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("selected_nav", selectedNav)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Teardown. Handlers are emptied and every request slot is cancelled, the version slot
        // included. This stops queued work and late responses from touching the destroyed views.
        active = false
        pollHandler.removeCallbacksAndMessages(null)
        refreshHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacks(hideReturnTaskRunnable)
        startupRequest.cancel()
        teenagerRequest.cancel()
        discoveryRequest.cancel()
        messagesRequest.cancel()
        roomStatusRequest.cancel()
        versionRequest.cancel()
        // The realtime manager is first created here if it never was, and then fully emptied.
        val realtimeManager = realtimeManagerLazy.value as RealtimeManager
        realtimeManager.suspendRealtime()
        realtimeManager.handler.removeCallbacksAndMessages(null)
        realtimeManager.observers.clear()
        realtimeManager.pendingEvents.clear()
        (locationHelperLazy.value as LocationFetcher).cancel()
        // Setting paused and bumping each channel's generation makes results that arrive late for
        // the home controller no longer match.
        homeController?.let { home ->
            val homeBinding = home.binding
            home.paused = true
            // 递增每个加载通道的代数，使未完成的回调失效。
            for (channel in CallRouteKind.values()) {
                val generations = home.requestIds
                generations[channel] = (generations[channel] ?: 0) + 1
            }
            home.loadingKinds.clear()
            home.handler.removeCallbacksAndMessages(null)
            homeBinding.avatarView.animate().cancel()
            (homeBinding.badgeView as ImageView).animate().cancel()
            home.cancelRequests()
        }
        // The encounter controller is marked released and its generation is bumped. Its held
        // result is dropped, so late loads are ignored.
        encounterController?.let { encounter ->
            encounter.released = true
            encounter.loadGeneration++
            encounter.pendingResult = null
            encounter.cancelRequests()
        }
        messagesController?.let { messages ->
            val worker = messages.worker
            // compareAndSet makes sure the worker executor is shut down only once, even if this
            // runs again.
            if (worker.shutdown.compareAndSet(false, true)) {
                worker.executor.shutdown()
            }
        }
        // The removal must match the add in onCreate.
        ConnectivityListeners.listeners.remove(connectionListener)
        super.onDestroy()
    }

    /**
     * Each accessor casts the lazy value to the type its factory index produces.
     */
    fun apiClient(): QinghuanApiClient = apiClientLazy.value as QinghuanApiClient

    internal fun pendingStore(): PendingRealtimeCallStore = pendingStoreLazy.value as PendingRealtimeCallStore

    fun recoveryStore(): CallRecoveryStore = recoveryStoreLazy.value as CallRecoveryStore

    /**
     * Shown when the server reports a live call without peer details. Its primary action ends the
     * call through EndCallClickListener.
     */
    internal fun showUnverifiedPeerDialog(userId: Long, descriptor: RealtimeCallRecoveryDescriptor, call: RealtimeCall) {
        // Nothing is shown while CallActivityTracker is restoring a call of its own.
        if (CallActivityTracker.restorePending && CallActivityTracker.pendingCall != null) return
        // The dialog is shown only while resumed and not finishing, and only once per room.
        // dialogRoomId is set before showing, so repeated lookups for the same room add no second
        // dialog.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            dialogRoomId != descriptor.roomId && !isFinishing && !isDestroyed
        ) {
            dialogRoomId = descriptor.roomId
            recoveryDialog?.dismiss()
            val onSafeEnd = EndCallClickListener(this, userId, descriptor, call)
            val dialog = StyledDialog(
                this,
                DialogSpec(
                    "\u6682\u65f6\u65e0\u6cd5\u6062\u590d\u901a\u8bdd\u753b\u9762",
                    "\u6e05\u6b22\u5e73\u53f0\u786e\u8ba4\u8fd9\u6761\u901a\u8bdd\u4ecd\u672a\u7ed3\u675f\uff0c\u4f46\u6ca1\u6709\u8fd4\u56de\u53ef\u6838\u9a8c\u7684\u901a\u8bdd\u5bf9\u8c61\u8d44\u6599\u3002\u4e3a\u907f\u514d\u8fdb\u5165\u9519\u8bef\u623f\u95f4\uff0c\u4f60\u53ef\u4ee5\u7a0d\u540e\u91cd\u8bd5\uff0c\u6216\u53ea\u63d0\u4ea4\u4e00\u6b21\u53ef\u5e42\u7b49\u91cd\u8bd5\u7684\u5b89\u5168\u7ed3\u675f\u64cd\u4f5c\u3002",
                    null, null, -1, null, "\u5b89\u5168\u7ed3\u675f", onSafeEnd, "\u7a0d\u540e\u5904\u7406", null,
                    true, true, null
                )
            )
            dialog.show()
            recoveryDialog = dialog
        }
    }

    /**
     * Recolors a tab and all its descendants. Selected views use the pink color; others use the
     * muted color, and images also get alpha 0.82.
     */
    fun applyNavTint(view: View, selected: Boolean) {
        // The unread badge is skipped, so it keeps its own colors.
        if (view.id == R.id.navMessagesUnreadBadge) return
        val mutedColor = R.color.qinghuan_muted
        if (view is TextView) {
            view.setTextColor(getColor(if (selected) R.color.qinghuan_pink else mutedColor))
        } else if (view is ImageView) {
            view.alpha = if (selected) 1f else 0.82f
            view.setColorFilter(getColor(if (selected) R.color.qinghuan_pink else mutedColor))
        }
        // The recursion reaches nested views. A ViewGroup is neither a TextView nor an ImageView,
        // so only its children are tinted.
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                applyNavTint(view.getChildAt(index), selected)
            }
        }
    }

    /**
     * Starts a refresh now, or marks one as pending.
     */
    fun scheduleMessageRefresh() {
        // Resets the backoff, so the next scheduleNavRefresh delay starts again at 2 s.
        refreshBackoffStep = 0
        refreshHandler.removeCallbacks(messageRefreshTask)
        // Does nothing unless resumed. The posted call in onResume relies on this.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        // While a refresh is busy, the request is only recorded, and scheduleNavRefresh then runs
        // it at once.
        if (messagesRefreshBusy) {
            refreshPending = true
            return
        }
        refreshPending = false
        refreshHandler.post(messageRefreshTask)
    }

    /**
     * externallyConfirmed forces a new room lookup even when the room already had a dialog.
     */
    fun refreshCallRecovery(externallyConfirmed: Boolean) {
        // While CallActivity restores its own call, this activity drops its dialog and hides the
        // bar.
        if (CallActivityTracker.restorePending && CallActivityTracker.pendingCall != null) {
            recoveryDialog?.dismiss()
            recoveryDialog = null
            dialogRoomId = ""
            renderRecoveryBar()
            return
        }
        // A missing user or a user id of 0 or less counts as logged out. All recovery state is
        // cleared and the call service is stopped.
        val userId = AuthSessionStore(this).load()?.user?.id?.takeIf { it > 0L }
        if (userId == null) {
            activeRoomId = ""
            dialogRoomId = ""
            pendingCall = null
            pendingDescriptor = null
            CallServiceLauncher.stop(this, true)
            renderRecoveryBar()
            return
        }
        // Without a stored descriptor, the state is cleared, but the call service is left running.
        val descriptor = recoveryStore().loadDescriptor(userId)
        if (descriptor == null) {
            activeRoomId = ""
            dialogRoomId = ""
            pendingCall = null
            pendingDescriptor = null
            renderRecoveryBar()
            return
        }
        // The bar is drawn from the descriptor before the lookup, so it shows even while the
        // lookup is pending.
        pendingDescriptor = descriptor
        renderRecoveryBar()
        activeRoomId = descriptor.roomId
        // For example, with dialogRoomId "r1" and descriptor room "r1", a call with false starts
        // no lookup, and a call with true does. No lookup starts while another one is open.
        if (!roomLookupInFlight && (externallyConfirmed || dialogRoomId != descriptor.roomId)) {
            fetchRoomStatus(userId, descriptor.roomId, RecoveryStatusCallback(this, descriptor, userId, null))
        }
    }

    /**
     * Settles the locally stored create intent after the server reports the call as ended. No
     * branch clears the stored data; each only returns, possibly with a toast.
     */
    fun settlePendingIntentAfterEnd(userId: Long, call: RealtimeCall, snapshot: PendingCallSnapshot) {
        // Branches on the position of checkState's result. Position 1 returns silently, 2 checks
        // the matching record, and 0 and 3 show a toast.
        when (pendingStore().checkState(userId, snapshot, true).ordinal) {
            1 -> return
            2 -> {
                val pending = pendingStore().findMatchingRecord(userId, snapshot)
                if (pending == null) {
                    showToast("\u672c\u5730\u547c\u53eb\u521b\u5efa\u610f\u56fe\u65e0\u6cd5\u5b89\u5168\u8bfb\u53d6\uff0c\u5df2\u4fdd\u7559\u6570\u636e\u7b49\u5f85\u590d\u6838")
                    return
                }
                // A record that does not match the ended call is left in place and reported.
                if (!CallIntentMatcher.matches(pending, userId, call)) {
                    showToast("\u4e0a\u6b21\u547c\u53eb\u56de\u6267\u4e0e\u672c\u5730\u521b\u5efa\u610f\u56fe\u4e0d\u4e00\u81f4\uff0c\u5df2\u4fdd\u7559\u6570\u636e\u7b49\u5f85\u5b89\u5168\u590d\u6838")
                    return
                }
                // A toast appears only when the record is no longer the current request. showToast
                // does nothing unless the activity is resumed.
                if (!pendingStore().isCurrentRequest(userId, pending.requestId)) {
                    showToast("\u901a\u8bdd\u5df2\u7ecf\u7ed3\u675f\uff0c\u4f46\u672c\u5730\u521b\u5efa\u610f\u56fe\u4ecd\u5f85\u5b89\u5168\u6e05\u7406")
                }
                return
            }
            // Positions 0 and 3 keep the data and only report it.
            0, 3 -> showToast("\u672c\u5730\u547c\u53eb\u521b\u5efa\u610f\u56fe\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u5df2\u4fdd\u7559\u6570\u636e\u7b49\u5f85\u5b89\u5168\u590d\u6838")
            else -> throw NoWhenBranchMatchedException()
        }
    }

    fun releaseAdoption(record: CallAdoptionRecord?) {
        if (record != null) {
            // 领取记录不持有任何需要释放的状态。
        }
    }

    /**
     * Reads the session on each call. The root is hidden while teenager mode is on.
     */
    fun enforceTeenagerGate(): Boolean {
        val teenagerEnabled = AuthSessionStore(this).load()?.user?.teenagerEnabled == true
        binding.rootLayout.visibility = if (teenagerEnabled) View.INVISIBLE else View.VISIBLE
        // The gate activity opens only once per teenagerGateShown reset. onResume does that reset.
        if (teenagerEnabled && !teenagerGateShown) {
            teenagerGateShown = true
            startActivity(
                Intent(this, SafetySettingsActivity::class.java)
                    .putExtra("mode", "TEENAGER")
                    .putExtra("entry_gate", true)
            )
        }
        // A true result makes onResume stop right after this check.
        return teenagerEnabled
    }

    /**
     * Compares the stored create intent with the server call. A result of true tells
     * applyRecoveredCall to stop there; false lets it continue.
     */
    fun reconcilePendingCreate(userId: Long, call: RealtimeCall?, snapshot: PendingCallSnapshot): Boolean {
        // Position 1 returns false, so recovery continues. Positions 0 and 3 fall through to the
        // final toast and return true.
        when (pendingStore().checkState(userId, snapshot, true).ordinal) {
            1 -> return false
            2 -> {
                val pending = pendingStore().findMatchingRecord(userId, snapshot)
                if (pending == null) {
                    showToast("\u672c\u5730\u521b\u5efa\u610f\u56fe\u65e0\u6cd5\u5b89\u5168\u8bfb\u53d6\uff1b\u5c1a\u672a\u8fdb\u5165\u5a92\u4f53\u6216\u81ea\u52a8\u7ed3\u675f")
                    return true
                }
                val requestId = pending.requestId
                val terminateOnAdopt = pending.terminationRequested
                // The action is CLEAR_CONFIRMED_ABSENT when there is no server call. A live call
                // that matches the record is adopted, and with terminate-on-adopt it is adopted
                // and terminated. Every other call is PRESERVE_MISMATCH.
                val action = if (call == null) {
                    CallIntentAction.CLEAR_CONFIRMED_ABSENT
                } else if (!call.ended && CallIntentMatcher.matches(pending, userId, call)) {
                    if (terminateOnAdopt) CallIntentAction.ADOPT_AND_TERMINATE else CallIntentAction.ADOPT
                } else {
                    CallIntentAction.PRESERVE_MISMATCH
                }
                // Dispatches on the action's enum position. Positions 0 to 3 all keep the data and
                // stop.
                when (action.ordinal) {
                    0, 1, 2, 3 -> {
                        showToast("\u672c\u5730\u547c\u53eb\u521b\u5efa\u610f\u56fe\u4e0e\u670d\u52a1\u5668\u901a\u8bdd\u4e0d\u5339\u914d\uff1b\u5df2\u4fdd\u7559\u6570\u636e\u4e14\u672a\u8fdb\u5165\u5a92\u4f53")
                        return true
                    }
                    // Position 4 stops only while the request is no longer current. For example,
                    // when isCurrentRequest returns true, it returns false and applyRecoveredCall
                    // continues.
                    4 -> {
                        val cleared = pendingStore().isCurrentRequest(userId, requestId)
                        if (!cleared) {
                            showToast("\u901a\u8bdd\u5df2\u5b89\u5168\u8bb0\u5f55\uff0c\u4f46\u672c\u5730\u521b\u5efa\u610f\u56fe\u4ecd\u5f85\u6e05\u7406")
                        }
                        return !cleared
                    }
                    // Position 5 records a terminal action for the room and then replays it to the
                    // server.
                    5 -> {
                        val terminalAction = CallRecoveryRules.terminalActionFor(userId, call!!)
                        if (terminalAction == null) {
                            showToast("\u670d\u52a1\u5668\u901a\u8bdd\u9636\u6bb5\u5c1a\u672a\u786e\u8ba4\uff0c\u5df2\u4fdd\u7559\u6302\u65ad\u610f\u56fe\u4e14\u672a\u63d0\u4ea4\u7ed3\u675f\u64cd\u4f5c")
                            return true
                        }
                        // recorded is true only when acquireCall returns ReadyCreate. The
                        // descriptor is reloaded only in that case.
                        val recorded =
                            recoveryStore().acquireCall(userId, call.roomId, terminalAction) is ReadyCreate
                        val descriptor = if (recorded) recoveryStore().loadDescriptor(userId) else null
                        // && binds tighter than ||. When recording failed, descriptor is null, so
                        // the branch stops whatever terminateOnAdopt holds. It also stops when the
                        // reloaded descriptor no longer matches the call.
                        if (terminateOnAdopt && !recorded || descriptor == null ||
                            !CallRecoveryRules.matchesCall(userId, descriptor, call)
                        ) {
                            showToast("\u65e0\u6cd5\u5b89\u5168\u4fdd\u5b58\u81ea\u52a8\u7ed3\u675f\u64cd\u4f5c\uff0c\u5df2\u4fdd\u7559\u6302\u65ad\u610f\u56fe\u7b49\u5f85\u590d\u6838")
                            return true
                        }
                        // The dialog is cleared and the pending state updated before the replay,
                        // so the bar shows this call while the end request is sent.
                        recoveryDialog?.dismiss()
                        recoveryDialog = null
                        dialogRoomId = ""
                        pendingCall = call
                        pendingDescriptor = descriptor
                        renderRecoveryBar()
                        if (!pendingStore().isCurrentRequest(userId, requestId)) {
                            showToast("\u7ed3\u675f\u64cd\u4f5c\u5df2\u5b89\u5168\u4fdd\u5b58\uff0c\u672c\u5730\u521b\u5efa\u610f\u56fe\u5c06\u5728\u540e\u7eed\u590d\u6838\u4e2d\u6e05\u7406")
                        }
                        replayTerminalClaim(userId, descriptor, call)
                        return true
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            // Positions 0 and 3 reach the final toast.
            0, 3 -> Unit
            else -> throw NoWhenBranchMatchedException()
        }
        showToast("\u901a\u8bdd\u5df2\u5b89\u5168\u8bb0\u5f55\uff0c\u4f46\u672c\u5730\u521b\u5efa\u610f\u56fe\u65e0\u6cd5\u786e\u8ba4\uff1b\u5c1a\u672a\u8fdb\u5165\u5a92\u4f53\u6216\u81ea\u52a8\u7ed3\u675f")
        return true
    }

    /**
     * Handles a failed room lookup.
     */
    fun handleRecoveryFailure(failure: ApiFailure) {
        // An expired login stops the call service and restarts at SplashActivity in a cleared
        // task. The recovery descriptor stays stored, so it can be checked again after signing in.
        if (failure is ApiFailure.Unauthorized) {
            dialogRoomId = ""
            CallServiceLauncher.stop(this, true)
            showToast("\u767b\u5f55\u5df2\u5931\u6548\uff1b\u6062\u590d\u63cf\u8ff0\u5df2\u4fdd\u7559\uff0c\u8bf7\u7528\u540c\u4e00\u8d26\u53f7\u91cd\u65b0\u767b\u5f55\u540e\u7ee7\u7eed\u6838\u5bf9")
            startActivity(
                Intent(this, SplashActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
            return
        }
        // Clearing dialogRoomId lets the next refreshCallRecovery try the same room again.
        dialogRoomId = ""
        showToast("\u901a\u8bdd\u72b6\u6001\u5f85\u670d\u52a1\u5668\u786e\u8ba4\uff0c\u672a\u542f\u52a8\u5a92\u4f53")
    }

    /**
     * Applies a server call to the stored descriptor, in order: identity check, CallActivity
     * restore, ended call, recoverability, pending-create reconciliation, terminal claim, missing
     * peer, and finally the continue dialog.
     */
    internal fun applyRecoveredCall(
        userId: Long,
        descriptor: RealtimeCallRecoveryDescriptor,
        call: RealtimeCall,
        snapshot: PendingCallSnapshot,
        record: CallAdoptionRecord?
    ) {
        // A call whose identity does not match the descriptor keeps the descriptor and goes no
        // further.
        if (!CallRecoveryRules.matchesCall(userId, descriptor, call)) {
            preserveDescriptorAfterMismatch(descriptor)
            return
        }
        // CallActivity's own restore takes precedence, and nothing is changed.
        if (CallActivityTracker.restorePending && CallActivityTracker.pendingCall != null) return
        // An ended call has its state saved and its create intent settled. All recovery state is
        // then cleared and the call service stopped.
        if (call.ended) {
            if (record != null) throw NullPointerException()
            if (null == call.roomId) releaseAdoption(record)
            recoveryStore().saveCallState(userId, call)
            settlePendingIntentAfterEnd(userId, call, snapshot)
            activeRoomId = ""
            dialogRoomId = ""
            pendingCall = null
            pendingDescriptor = null
            CallServiceLauncher.stop(this, true)
            renderRecoveryBar()
            return
        }
        // A call that cannot be recovered, or whose state cannot be saved, only shows a toast. The
        // previous pending state stays in place.
        if (!CallRecoveryRules.isRecoverableCall(userId, call) || !recoveryStore().saveCallState(userId, call)) {
            showToast("\u670d\u52a1\u5668\u8fd4\u56de\u7684\u901a\u8bdd\u9636\u6bb5\u6682\u65f6\u65e0\u6cd5\u5b89\u5168\u6062\u590d")
            return
        }
        // The descriptor is reloaded after saving, so that later steps use the stored version.
        val savedDescriptor = recoveryStore().loadDescriptor(userId) ?: return
        pendingCall = call
        pendingDescriptor = savedDescriptor
        renderRecoveryBar()
        // The pending call is set and the bar drawn before reconciling, so the bar appears even
        // when reconciliation stops here.
        if (reconcilePendingCreate(userId, call, snapshot)) return
        // A stored terminal claim that is still valid is replayed, and no continue dialog is
        // shown.
        if (savedDescriptor.terminalClaim != null && CallRecoveryRules.hasValidTerminalClaim(savedDescriptor)) {
            releaseAdoption(record)
            replayTerminalClaim(userId, savedDescriptor, call)
            return
        }
        startRecoveryTrace(this, userId, call, savedDescriptor, record)
        // Without peer details, the unverified-peer dialog is shown instead of the continue
        // dialog.
        if (call.peer == null) {
            showUnverifiedPeerDialog(userId, savedDescriptor, call)
            return
        }
        // The dialog is offered only while resumed and not during a CallActivity restore. The peer
        // is cached first, so the return bar can show its name.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            (!CallActivityTracker.restorePending || CallActivityTracker.pendingCall == null)
        ) {
            PersonCache.cachePeer(call.peer)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                dialogRoomId != savedDescriptor.roomId && !isFinishing && !isDestroyed
            ) {
                // dialogRoomId is set before the dialog is built, so this room gets only one
                // dialog.
                dialogRoomId = savedDescriptor.roomId
                // The body text is chosen in this order: a stored terminal claim, then an incoming
                // call still ringing, then any other ringing call, then everything else.
                val message = if (savedDescriptor.terminalClaim != null) {
                    "\u670d\u52a1\u5668\u901a\u8bdd\u9636\u6bb5\u5df2\u7ecf\u63a8\u8fdb\uff0c\u5148\u524d\u7684\u54cd\u94c3\u7ed3\u675f\u64cd\u4f5c\u4e0d\u518d\u81ea\u52a8\u91cd\u653e\u3002\u7ee7\u7eed\u524d\u4f1a\u518d\u6b21\u6838\u5bf9\u72b6\u6001\uff0c\u8fdb\u5165\u901a\u8bdd\u540e\u53ef\u91cd\u65b0\u786e\u8ba4\u6302\u65ad\u3002"
                } else if (call.state == "ringing" && savedDescriptor.direction == "incoming") {
                    "\u68c0\u6d4b\u5230\u4ecd\u5728\u54cd\u94c3\u7684\u6765\u7535\u3002\u7ee7\u7eed\u524d\u4f1a\u518d\u6b21\u5411\u6e05\u6b22\u5e73\u53f0\u6838\u5bf9\u623f\u95f4\u72b6\u6001\u3002"
                } else if (call.state == "ringing") {
                    "\u68c0\u6d4b\u5230\u4ecd\u5728\u547c\u53eb\u4e2d\u7684\u901a\u8bdd\u3002\u7ee7\u7eed\u524d\u4f1a\u518d\u6b21\u5411\u6e05\u6b22\u5e73\u53f0\u6838\u5bf9\u623f\u95f4\u72b6\u6001\u3002"
                } else {
                    "\u68c0\u6d4b\u5230\u5c1a\u672a\u7ed3\u675f\u7684\u901a\u8bdd\u3002\u7ee7\u7eed\u540e\u624d\u4f1a\u7533\u8bf7\u5a92\u4f53\u6743\u9650\u3001\u542f\u52a8\u524d\u53f0\u670d\u52a1\u5e76\u83b7\u53d6\u65b0\u7684\u77ed\u65f6\u51ed\u8bc1\u3002"
                }
                recoveryDialog?.dismiss()
                val onContinue = CallRecoveryClickListener(userId, savedDescriptor, this)
                val dialog = StyledDialog(
                    this,
                    DialogSpec(
                        "\u6062\u590d\u672a\u7ed3\u675f\u901a\u8bdd\uff1f", message, null, null, -1, null,
                        "\u7ee7\u7eed\u901a\u8bdd", onContinue, "\u7a0d\u540e\u5904\u7406", null, true, true, null
                    )
                )
                dialog.show()
                recoveryDialog = dialog
            }
        }
    }

    /**
     * Created on first use. It passes renderMessageUnread, so the screen can update the tab badge.
     */
    fun messagesScreen(): MessagesScreen =
        messagesController ?: MessagesScreen(this, ::renderMessageUnread).also { messagesController = it }

    /**
     * Keeps the descriptor after a mismatch and drops the call. Both room ids are set to its room,
     * so refreshCallRecovery(false) does not look the room up again.
     */
    internal fun preserveDescriptorAfterMismatch(descriptor: RealtimeCallRecoveryDescriptor) {
        activeRoomId = descriptor.roomId
        dialogRoomId = descriptor.roomId
        pendingCall = null
        pendingDescriptor = descriptor
        CallServiceLauncher.stop(this, true)
        renderRecoveryBar()
        // A long toast, only when resumed. showToast is not used here.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            Toast.makeText(
                this,
                "\u670d\u52a1\u5668\u56de\u5305\u8eab\u4efd\u6821\u9a8c\u5931\u8d25\uff1b\u5df2\u4fdd\u7559\u539f\u6062\u590d\u63cf\u8ff0\uff0c\u672a\u8fdb\u5165\u5a92\u4f53\u6216\u6e05\u9664\u672a\u7ed3\u675f\u623f\u95f4",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Draws the recovery return bar from the live call, or from the descriptor when there is no
     * live call.
     */
    fun renderRecoveryBar() {
        // The bar is hidden while CallActivity restores its own call.
        if (CallActivityTracker.restorePending && CallActivityTracker.pendingCall != null) {
            binding.contentLayout.visibility = View.GONE
            return
        }
        ActivityAttachment(this)
        // An ended call counts as absent. The bar then shows only when a descriptor remains.
        val call = pendingCall?.takeUnless { it.ended }
        val descriptor = pendingDescriptor
        if (call == null && descriptor == null) {
            binding.contentLayout.visibility = View.GONE
            return
        }
        // requireNotNull cannot fail here, because the case with neither call nor descriptor has
        // already returned.
        val peerUserId = call?.peerUserId ?: requireNotNull(descriptor).peerUserId
        val mode = call?.mode ?: requireNotNull(descriptor).mode
        val state = call?.state ?: requireNotNull(descriptor).lastServerState
        // When the peer is not cached, a fixed fallback name is used. Mode "video" picks the video
        // label; any other value picks voice.
        val peerName = PersonCache.getPerson(peerUserId)?.displayName ?: "\u5bf9\u65b9"
        val modeLabel = if (mode == "video") "\u89c6\u9891" else "\u8bed\u97f3"
        binding.titleView.text = "\u4e0e ${peerName} \u7684${modeLabel}\u901a\u8bdd\u5c1a\u672a\u7ed3\u675f"
        // The server state is shown as received. For example, with a descriptor state of "active",
        // the status text begins with "active ·".
        binding.statusView.text = "${state} \u00b7 \u70b9\u51fb\u91cd\u65b0\u6838\u5bf9\u5e76\u6062\u590d"
        binding.contentLayout.contentDescription =
            "\u672a\u7ed3\u675f\u7684${modeLabel}\u901a\u8bdd\uff0c\u70b9\u51fb\u91cd\u65b0\u6838\u5bf9\u5e76\u6062\u590d"
        binding.contentLayout.visibility = View.VISIBLE
    }

    /**
     * Updates the messages tab badge and its accessibility text.
     */
    fun renderMessageUnread(count: Int) {
        unreadCount = count.coerceAtLeast(0)
        // For example: 0 gives an empty caption and a hidden badge, 5 shows "5", and 150 shows
        // "99+". A negative count is first clamped to 0.
        val caption = when {
            unreadCount > 99 -> "99+"
            unreadCount > 0 -> unreadCount.toString()
            else -> ""
        }
        binding.captionView.text = caption
        binding.captionView.visibility = if (caption.isBlank()) View.GONE else View.VISIBLE
        // The messages tab's description includes the count only when it is positive. Otherwise it
        // is the plain tab label.
        binding.bottomDivider.contentDescription =
            if (unreadCount > 0) "\u6d88\u606f\uff0c${unreadCount} \u6761\u672a\u8bfb" else getString(R.string.nav_messages)
    }

    /**
     * Sends a stored terminal claim to the server.
     */
    internal fun replayTerminalClaim(userId: Long, descriptor: RealtimeCallRecoveryDescriptor, call: RealtimeCall) {
        // A descriptor without a claim does nothing.
        val terminalClaim = descriptor.terminalClaim ?: return
        // The claim is sent only when its room equals the descriptor's room and the call matches
        // the descriptor. Anything else is preserved as a mismatch.
        if (terminalClaim.roomId == descriptor.roomId && CallRecoveryRules.matchesCall(userId, descriptor, call)) {
            // The pending-store snapshot is taken before the request, so the end handler can
            // compare it later.
            val snapshot = pendingStore().snapshot(userId)
            val endHandler = RealtimeCallEndHandler(this, descriptor, userId, snapshot)
            // Reuses the claim's own request id. Actions other than reject, finish and cancel are
            // treated as a mismatch.
            when (terminalClaim.action) {
                "reject" -> apiClient().rejectRealtimeCall(terminalClaim.requestId, descriptor.roomId, endHandler)
                "finish" -> apiClient().finishRealtimeCall(terminalClaim.requestId, descriptor.roomId, endHandler)
                "cancel" -> apiClient().cancelRealtimeCall(terminalClaim.requestId, descriptor.roomId, endHandler)
                else -> preserveDescriptorAfterMismatch(descriptor)
            }
            return
        }
        // This mismatch path is reached only when a claim exists.
        preserveDescriptorAfterMismatch(descriptor)
    }

    /**
     * Asks for location at most once per user. A key is stored per user id.
     */
    fun maybePromptLocation() {
        val user = AuthSessionStore(this).load()?.user ?: return
        val userId = user.id
        val promptStore = promptPreferencesLazy.value as HeightPreferenceStore
        // A user id of 0 or less is never marked, so such a user is asked on every call.
        if (userId > 0L && promptStore.preferences.getBoolean("home_prompted_$userId", false)) return
        val markStore = promptPreferencesLazy.value as HeightPreferenceStore
        // The user is marked before asking, so a denial or an interruption does not lead to a
        // second prompt.
        if (userId > 0L) {
            markStore.preferences.edit().putBoolean("home_prompted_$userId", true).apply()
        }
        // The request runs only when neither coarse nor fine location is granted. Either grant
        // goes straight to fetching the location.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            PermissionFlows.request(this, AppPermission.LOCATION, MainLazyFactory(this, 4))
            return
        }
        (locationHelperLazy.value as LocationFetcher).request(MainListener(this, 1))
    }

    /**
     * Starts a room-status lookup for the given user and room, and stores its handle in
     * roomStatusRequest.
     */
    fun fetchRoomStatus(userId: Long, roomId: String, roomFailureOperation: Function2<*, *, *>) {
        val sessionStore = AuthSessionStore(this)
        // Requires a stored session for this exact user with a non-blank token. Otherwise it
        // clears roomLookupInFlight and returns without a request; roomFailureOperation is not
        // called in that case.
        val session = sessionStore
            .load()
            ?.takeIf { it.user != null && it.user.id == userId && it.token.isNotBlank() } ?: run {
            roomLookupInFlight = false
            return
        }
        val scopedSession = UserScopedSession(userId, session.token)
        roomLookupInFlight = true
        // The pending-store snapshot is taken before the request, so the callback can tell whether
        // the create intent changed while the request was open.
        val snapshot = pendingStore().snapshot(userId)
        val request = roomStatusRequest.begin()
        val activity = this
        // Both branches build a RealtimeCallStateCallback with the same request token, sessions
        // and snapshot.
        val handle: ApiRequestHandle = if (qaRouteEnabledLazy.value as Boolean) {
            // QA 路由不访问服务器，只按本地桩计数回送失败结果。
            val callback =
                RealtimeCallStateCallback(activity, request, scopedSession, sessionStore, roomFailureOperation, snapshot)
            // The same AtomicBoolean goes to the posted delivery and to the returned handle.
            val cancelled = AtomicBoolean(false)
            val result: Pair<ApiResult.Failure, Boolean>
            // Under the stub's lock, each call increments the count and drops one queued entry. It
            // always builds a Configuration failure.
            synchronized(QaCallStatusStub.lock) {
                QaCallStatusStub.requestCount++
                QaCallStatusStub.queuedCalls.removeFirstOrNull()
                result = Pair(
                    ApiResult.Failure(ApiFailure.Configuration("\u6062\u590d\u8def\u7531 QA \u72b6\u6001\u7f3a\u5931\u6216\u623f\u95f4\u4e0d\u5339\u914d")),
                    QaCallStatusStub.requestCount <= QaCallStatusStub.maxDeliveries
                )
            }
            // The failure is delivered on the main looper only while the count is at most
            // maxDeliveries. Later calls get no delivery at all.
            if (result.second) {
                Handler(Looper.getMainLooper()).post(l_2(cancelled, callback, result, 4))
            }
            ActivityCallbacks(cancelled, 2)
        } else {
            apiClient().realtimeCallStatus(
                roomId,
                RealtimeCallStateCallback(activity, request, sessionStore, scopedSession, roomFailureOperation, snapshot)
            )
        }
        // Attached after either branch, so onPause and onDestroy can cancel the lookup.
        roomStatusRequest.attach(request, handle)
    }

    /**
     * Tells a callback whether its result still applies. That holds only for the same logged-in
     * user and the room that is currently tracked.
     */
    fun isCurrentRecovery(userId: Long, roomId: String): Boolean {
        val user = AuthSessionStore(this).load()?.user
        return user != null && user.id == userId && activeRoomId == roomId
    }

    /**
     * Schedules the next message refresh with backoff.
     */
    fun scheduleNavRefresh() {
        refreshHandler.removeCallbacks(messageRefreshTask)
        // Nothing is scheduled when not resumed or while paused.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || refreshPaused) return
        // A refresh asked for during the busy period runs at once, without waiting for the
        // backoff.
        if (refreshPending) {
            refreshPending = false
            refreshHandler.post(messageRefreshTask)
            return
        }
        // For example, step 2 waits 8 s, step 7 waits 30 s, and a negative step is treated as 0,
        // which waits 2 s.
        val delayMs = when (refreshBackoffStep.coerceAtLeast(0)) {
            0 -> 2_000L
            1 -> 4_000L
            2 -> 8_000L
            3 -> 16_000L
            else -> 30_000L
        }
        refreshHandler.postDelayed(messageRefreshTask, delayMs)
    }

    /**
     * Shows the screen for the label id. The matching controller is created the first time and
     * reused after that.
     */
    fun selectNavTab(selectedTab: View, iconResId: Int, navigationTabs: List<View>) {
        // Home is deactivated first. It is reactivated below only if home is the target and the
        // activity is resumed.
        homeController?.setActive(false)
        selectedNav = iconResId
        (binding.dividerView as FrameLayout).removeAllViews()
        // Each branch refreshes its controller before its view is shown.
        val screenView: View = when (iconResId) {
            R.string.nav_home -> {
                // Home data is loaded unless the QA route is on.
                val controller = homeController
                    ?: HomeController(this, !(qaRouteEnabledLazy.value as Boolean)).also { homeController = it }
                controller.onRefreshRequested()
                controller.binding.cornerView as StickyHeaderScrollView
            }
            R.string.nav_encounter -> {
                val controller = encounterController ?: EncounterController(this).also { encounterController = it }
                controller.onResume()
                controller.binding.root
            }
            R.string.nav_dynamic -> {
                val controller = dynamicController ?: DynamicFeedController(this).also { dynamicController = it }
                controller.onResume()
                controller.binding.root as PullToRefreshScrollView
            }
            // Opening messages marks the screen visible, collapses the alert list and scrolls to
            // the top.
            R.string.nav_messages -> {
                val controller = messagesScreen()
                controller.reload()
                controller.visible = true
                controller.collapseAlertList()
                val messagesBinding = controller.binding
                (messagesBinding.rightGroup as ScrollView).scrollTo(0, 0)
                messagesBinding.leftGroup as ScrollView
            }
            // Profile is refreshed and scrolled to the top.
            R.string.nav_profile -> {
                val controller = profileController ?: ProfileScreen(this).also { profileController = it }
                controller.refresh()
                val profileBinding = controller.binding
                (profileBinding.topContainer as ScrollView).scrollTo(0, 0)
                profileBinding.bottomContainer as ScrollView
            }
            else -> (homeController
                ?: HomeController(this, !(qaRouteEnabledLazy.value as Boolean)).also { homeController = it })
                .binding.cornerView as StickyHeaderScrollView
        }
        (screenView.parent as? FrameLayout)?.removeView(screenView)
        (binding.dividerView as FrameLayout).addView(
            screenView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        // During onCreate the activity is not yet resumed, so activation and the location prompt
        // wait for onResume.
        if (iconResId == R.string.nav_home && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            homeController?.setActive(true)
            maybePromptLocation()
        }
        // Only the tab that equals selectedTab is marked selected. Each tab's description is taken
        // from its view id, and unknown ids get the home label.
        navigationTabs.forEach { button ->
            val isSelected = button == selectedTab
            button.isSelected = isSelected
            button.setBackgroundResource(if (isSelected) R.drawable.nav_item_active_background else android.R.color.transparent)
            button.contentDescription = when (button.id) {
                R.id.navEncounter -> getString(R.string.nav_encounter)
                R.id.navDynamic -> getString(R.string.nav_dynamic)
                R.id.navMessages -> getString(R.string.nav_messages)
                R.id.navProfile -> getString(R.string.nav_profile)
                else -> getString(R.string.nav_home)
            }
            applyNavTint(button, isSelected)
        }
        // The badge is redrawn from the stored count after the tint pass.
        renderMessageUnread(unreadCount)
    }

    /**
     * Selects the tab of a nav label (R.string.nav_*), as a tap on it would; an unknown label does
     * nothing.
     */
    fun selectTab(navId: Int) {
        // The view list and the label list are matched by position, so both must keep the same
        // five-item order.
        val tabs = listOf(
            binding.topDivider as LinearLayout,
            binding.leftGroup as LinearLayout,
            binding.actionsLayout,
            binding.bottomDivider as LinearLayout,
            binding.rightGroup as LinearLayout
        )
        val index = listOf(
            R.string.nav_home, R.string.nav_encounter, R.string.nav_dynamic, R.string.nav_messages, R.string.nav_profile
        ).indexOf(navId)
        // An id not in the list gives index -1 and is ignored.
        if (index >= 0) selectNavTab(tabs[index], navId, tabs)
    }

    /**
     * Toasts are dropped unless the activity is resumed.
     */
    fun showToast(message: String) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    // Members the tab controllers call.

    val isApiContextValid: Boolean get() = !isFinishing && !isDestroyed

    /**
     * Both call entries open SpeedMatchActivity and pass the mode by its enum name.
     */
    fun startVoiceCall() = startActivity(Intent(this, SpeedMatchActivity::class.java).putExtra("mode", CallMode.VOICE.name))

    fun startVideoCall() = startActivity(Intent(this, SpeedMatchActivity::class.java).putExtra("mode", CallMode.VIDEO.name))

    fun showSearch() = startActivity(Intent(this, SearchActivity::class.java).putExtra("query", ""))

    fun showHomeCity() = startActivity(Intent(this, NearbyActivity::class.java))

    fun showHomeNotice() = LegalLinks.openLegalPage(this, AgreementType.FRAUD, null)

    /**
     * Opens CallActivity in video mode for the person directly.
     */
    fun startFullScreenCall(person: HomePerson) = startActivity(
        Intent(this, CallActivity::class.java).putExtra("person_id", person.personId).putExtra("mode", CallMode.VIDEO.name)
    )

    /**
     * The person is cached before the chat opens.
     */
    fun startConversation(personId: String, displayName: String, imageRes: Int, avatarUrl: String) {
        PersonCache.upsertPerson(personId, displayName, avatarUrl)
        ChatNavigator.openChat(this, personId)
    }

    /**
     * The person is cached before the profile screen opens, and it is passed only by id.
     */
    fun showPersonDetail(person: RemotePerson, initialMode: CallMode, entrySource: String) {
        PersonCache.cachePerson(person)
        startActivity(Intent(this, UserProfileActivity::class.java).putExtra("person_id", person.id))
    }

    fun showChatScreen(person: HomePerson) = ChatNavigator.openChat(this, person.personId)

    /**
     * A null throwable message becomes an empty string.
     */
    fun showApiFailure(operation: String, error: Throwable) = showToast("${operation}失败：${error.message.orEmpty()}")

    fun showUser(personId: String, initialMode: Int) =
        startActivity(Intent(this, UserProfileActivity::class.java).putExtra("person_id", personId))

    /**
     * Opens a system chooser with a plain-text share of the profile.
     */
    fun shareProfile(displayName: String) = startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "来清欢看看${displayName}的主页"),
            "分享主页"
        )
    )

    /**
     * Changes a post's like state at once and then confirms it with the server.
     */
    fun setDynamicLiked(postId: String, liked: Boolean) {
        // Does nothing when the dynamic controller or the post is missing, or when the state is
        // already set.
        val post = dynamicController?.posts?.firstOrNull { it.id == postId } ?: return
        if (post.liked == liked) return
        // Optimistic change. For example, liked false with 10 likes becomes true with 11 before
        // the server answers.
        post.liked = liked
        post.baseLikes += if (liked) 1 else -1
        apiClient().toggleDynamicLike(postId) { result ->
            if (result is ApiResult.Success) {
                // On success, the server's values replace the local ones, but only fields that are
                // present.
                result.value.liked?.let { post.liked = it }
                result.value.likeCount?.let { post.baseLikes = it }
            } else if (result is ApiResult.Failure) {
                // On failure, both fields are reverted. In the example, the post goes back to
                // false with 10 likes.
                post.liked = !liked
                post.baseLikes += if (liked) -1 else 1
                showToast(result.error.userMessage)
            }
            // The feed is redrawn after either outcome.
            dynamicController?.render()
        }
    }

    fun openPostImage(post: DynamicPost, index: Int) {
        // The post is registered by id for the viewer before the click handler runs. This happens
        // even when there is no dynamic controller.
        DynamicImageViewerActivity.openPosts[post.id] = post
        dynamicController?.let { ClickHandler(index, 0, it, post).onClick(null) }
    }

    fun showPopupMenu(anchor: View, options: List<Pair<String, () -> Unit>>) {
        val menu = PopupMenu(this, anchor)
        // Each item's id is its index in options, so the click listener can find its action again.
        options.forEachIndexed { index, option -> menu.menu.add(0, index, index, option.first) }
        menu.setOnMenuItemClickListener { item -> options[item.itemId].second(); true }
        menu.show()
    }

    /**
     * REPORT opens the report reason; every other variant opens feedback.
     */
    fun showIssueReporting(variant: IssueVariant, subjectName: String, targetUserId: String) = ReportLauncher.openSafetyCenter(
        this, if (variant == IssueVariant.REPORT) ReportReason.REPORT else ReportReason.FEEDBACK, subjectName, targetUserId
    )

    /**
     * Shows a dialog whose primary button runs the given action. The second button has no
     * listener.
     */
    fun showDialog(variant: DialogVariant, title: String, detail: String, primary: Pair<String, () -> Unit>) {
        StyledDialog(
            this,
            DialogSpec(
                title, detail, null, null, -1, null, primary.first, { _, _ -> primary.second() }, "取消", null,
                true, true, null
            )
        ).show()
    }

    /**
     * The toast reflects the block state the server returns, not the state that was asked for.
     */
    fun addToBlacklist(person: HomePerson, source: String) {
        apiClient().toggleBlock(person.personId) { result ->
            when (result) {
                is ApiResult.Success -> showToast(if (result.value.blocked) "已加入黑名单" else "已移出黑名单")
                is ApiResult.Failure -> showToast(result.error.userMessage)
            }
        }
    }

    fun openProfileManager() = startActivity(Intent(this, MyProfileActivity::class.java))

    fun openPhotoAlbum() = startActivity(Intent(this, AlbumActivity::class.java))

    /**
     * The three list entries open the same user-list screen in different modes.
     */
    fun openMyFollows() = EventLogger.openUserList(this, ListMode.FOLLOWING)

    fun openMyFans() = EventLogger.openUserList(this, ListMode.FANS)

    fun openVisitors() = EventLogger.openUserList(this, ListMode.VISITORS)

    fun openMyWallet() = startActivity(Intent(this, WalletActivity::class.java))

    fun openVipMembership() = startActivity(Intent(this, MembershipActivity::class.java))

    fun openInvitation() = startActivity(Intent(this, InvitationActivity::class.java))

    /**
     * Does nothing until the profile screen exists.
     */
    fun openSettingsDetail(title: String, subtitle: String) {
        val screen = profileController ?: return
        MenuNavigationAction(ProfileRow(title, subtitle), screen, 0).invoke()
        MenuNavigationAction(ProfileRow(title, subtitle), screen, 1).invoke()
    }
}

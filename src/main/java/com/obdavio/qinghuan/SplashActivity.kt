/*
 * Decides which entry screen follows the splash and delays leaving until the needed checks finish.
 * onCreate reads the pending purge state into needsLogin. Without a scheduled purge, the first
 * pre-draw triggers startLaunchChecks, which either shows the consent dialog or starts a version
 * request plus, when a session is stored, a user request, each with a 3-second step posted on
 * mainHandler. navigateToNextScreen proceeds only once the ready/confirmed flags on versionCheck
 * and sessionValidation allow it, then picks login, profile setup or main. The public flags are
 * shared with the step runners and callbacks, and onDestroy cancels what is still pending.
 */
package com.obdavio.qinghuan

import sollatix.SollatixRepository
import app.auth.AuthSessionStore
import app.auth.CryptoUtil
import account.EntryRoute
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.WindowCompat
import callbacks.ApiResultHandler
import com.obdavio.qinghuan.auth.LoginActivity
import com.obdavio.qinghuan.auth.ProfileSetupActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.AgreeCallback
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.QinghuanApiClient
import app.callback3.ConsentDialog
import databinding.SplashBinding
import app.util3.EdgeToEdgeHelper
import push.OfflineRecheckRoute
import app.splash.DeclineCallback
import app.splash.LocalDataCleaner
import app.splash.SplashCallback
import app.splash.SplashClickListener
import app.splash.SplashStepRunner
import account.storage.EmptyCacheOwner
import account.storage.PendingPurgeStore
import app.tasks.TaskRunnable
import app.tasks.ValueSupplier
import app.web.LocationConfig

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {
    lateinit var binding: SplashBinding

    /**
     * Set once navigateToNextScreen commits to a route; most entry points return early when it is
     * true, so only one activity gets started.
     */
    var navigating = false
    /**
     * Makes the 800 ms launchRunnable post in tryScheduleLaunch happen at most once; nothing in
     * this class clears it.
     */
    var launchScheduled = false
    var purgeStarted = false
    var purgeRecovering = false
    var purgeRequested = false
    /**
     * Mirrors onResume/onPause; the login flow and onNewIntent only proceed while it is true, and
     * cache cleanup only while it is false.
     */
    var resumed = false
    var cacheCleanupStarted = false
    var cacheCleanupPending = false
    var pendingRedirect = false

    var consentDialog: ConsentDialog? = null
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * ready means the check was started and confirmed means it passed; navigateToNextScreen needs
     * versionCheck.confirmed, and sessionValidation.confirmed too whenever sessionValidation.ready
     * is set.
     */
    val versionCheck = LocationConfig()
    val sessionValidation = LocationConfig()
    var versionRequest: ApiRequestHandle = ApiRequestHandle.NONE
    var userRequest: ApiRequestHandle = ApiRequestHandle.NONE

    /**
     * Forwarded as the "notice" extra, but only to LoginActivity and only when not blank.
     */
    var loginNotice: String = ""
    /**
     * Stays true until onCreate finds a pending purge state other than EmptyCacheOwner.
     */
    var needsLogin: Boolean = true

    /**
     * Evaluated once on first access and cast to Boolean; tryScheduleLaunch posts launchRunnable
     * only while it is false.
     */
    val lazyGate = lazy(ValueSupplier(11))

    /**
     * These three instances are kept as fields so onDestroy can remove them from mainHandler.
     */
    val launchRunnable = SplashStepRunner(this, 2)
    val versionTimeout = SplashStepRunner(this, 3)
    val sessionTimeout = SplashStepRunner(this, 4)

    companion object {
        const val ZERO = 0
    }

    /**
     * Retries itself while consent is missing: with accepted_version at 0 (never stored) or 5, a
     * step is posted after 250 ms and nothing else happens; at 6 or above launchRunnable is posted
     * after 800 ms, once.
     */
    fun tryScheduleLaunch() {
        if (!needsLogin || !resumed || navigating || isFinishing) return

        val acceptedAgeVersion = getSharedPreferences("qinghuan_privacy_consent_v1", MODE_PRIVATE)
            .getInt("accepted_version", 0)
        if (acceptedAgeVersion < 6) {
            mainHandler.postDelayed(SplashStepRunner(this, 0), 250)
            return
        }

        if (!(lazyGate.value as Boolean) && !launchScheduled) {
            launchScheduled = true
            mainHandler.postDelayed(launchRunnable, 800)
        }
    }

    fun startLaunchChecks() {
        if (navigating || isFinishing) return
        // needsLogin is false while a purge is scheduled in PendingPurgeStore. In that case only
        // the recovery and cleanup work runs.
        if (!needsLogin || !resumed) {
            startAccountPurgeRecovery()
            startCacheCleanup()
            return
        }

        val acceptedAgeVersion = getSharedPreferences("qinghuan_privacy_consent_v1", MODE_PRIVATE)
            .getInt("accepted_version", 0)
        if (acceptedAgeVersion < 6) {
            showConsentDialog()
            return
        }

        // Cancels the delayed launch post so it cannot fire while the checks below are in flight.
        mainHandler.removeCallbacks(launchRunnable)

        // A second call after the checks were started goes straight to navigation, which still
        // returns unless both confirmations have arrived.
        if (versionCheck.ready) { navigateToNextScreen(); return }

        // Ready flags are raised before the requests go out, so navigateToNextScreen waits for the
        // session check whenever a session is stored.
        if (!versionCheck.ready) versionCheck.ready = true

        val sessionStore = AuthSessionStore(this)
        val hasSession = sessionStore.loadSession() != null
        if (hasSession && !sessionValidation.ready) sessionValidation.ready = true

        // Both timeout steps are posted before the requests start; onDestroy removes them if the
        // activity goes away first.
        mainHandler.postDelayed(versionTimeout, 3000)
        if (hasSession) mainHandler.postDelayed(sessionTimeout, 3000)

        // The returned handle is kept so onDestroy can cancel a request still in flight.
        versionRequest = QinghuanApiClient(this).appVersion(
            9,
            "1.1.0",
            SplashCallback(this, 1),
        )

        // Checked again after the version request is issued, so no user request is sent if
        // navigation already began or the session was already confirmed.
        if (hasSession && !navigating && !isFinishing && !sessionValidation.confirmed) {
            userRequest = QinghuanApiClient(this).currentUser(
                ApiResultHandler(this, sessionStore, 16)
            )
        }
    }

    fun navigateToNextScreen() {
        if (navigating || isFinishing) return
        // Example: version confirmed and a session stored but not yet confirmed returns here; the
        // next call after confirmation gets through.
        if (!versionCheck.confirmed || (sessionValidation.ready && !sessionValidation.confirmed)) return

        val notice = loginNotice
        if (navigating || isFinishing) return
        // Set before startActivity so any re-entrant call returns at the checks above.
        navigating = true

        val session = AuthSessionStore(this).loadSession()
        val hasSession = session != null
        val consentVersion = getSharedPreferences("qinghuan_privacy_consent_v1", MODE_PRIVATE)
            .getInt("accepted_version", 0)
        val needsConsent = consentVersion < 6

        val snapshot = AuthSessionStore(applicationContext).loadSession()
        val snapshotUser = snapshot?.user
        val snapshotProfileComplete = snapshotUser != null && CryptoUtil.isProfileComplete(snapshotUser)

        // Precedence: missing consent wins, then missing session, then profile state; consent 6,
        // session present and incomplete profile gives PROFILE_SETUP.
        val route = if (needsConsent) {
            EntryRoute.LOGIN
        } else if (!hasSession) {
            EntryRoute.LOGIN
        } else if (!snapshotProfileComplete) {
            EntryRoute.PROFILE_SETUP
        } else {
            EntryRoute.MAIN
        }

        val target: Class<*> = when (route) {
            EntryRoute.LOGIN -> LoginActivity::class.java
            EntryRoute.PROFILE_SETUP -> ProfileSetupActivity::class.java
            EntryRoute.MAIN -> MainActivity::class.java
        }
        val nextIntent = Intent(this, target)
        if (target == LoginActivity::class.java && notice.isNotBlank()) {
            nextIntent.putExtra("notice", notice)
        }
        // The offline recheck route is forwarded only to MainActivity.
        if (target == MainActivity::class.java) copyOfflineRecheckRouteExtra(nextIntent)
        startActivity(nextIntent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Finishing removes the splash from the back stack; the fade replaces the default
        // transition.
        finish()
    }

    /**
     * Copies the route only when it equals one of OfflineRecheckRoute.routes; a missing or unknown
     * value is dropped.
     */
    private fun copyOfflineRecheckRouteExtra(target: Intent) {
        val route = intent.getStringExtra("com.obdavio.qinghuan.extra.OFFLINE_PUSH_RECHECK_ROUTE")
        val match = OfflineRecheckRoute.routes.firstOrNull { it.route == route }
        if (match != null) {
            target.putExtra("com.obdavio.qinghuan.extra.OFFLINE_PUSH_RECHECK_ROUTE", match.route)
        }
    }

    /**
     * Returns without a second dialog if one is already showing or the repository's prefs already
     * hold version 6 or above; the dialog is kept so onDestroy can dismiss it.
     */
    fun showConsentDialog() {
        if (!needsLogin || isFinishing || navigating) return
        if (consentDialog?.isShowing == true) return
        val repo = SollatixRepository(this)
        if (repo.prefs.getInt("accepted_version", 0) >= 6) return

        val dialog = ConsentDialog(
            this,
            AgreeCallback(repo, this, 13),
            DeclineCallback(this, 0),
            DeclineCallback(this, 1)
        )
        dialog.show()
        consentDialog = dialog
    }

    fun startAccountPurgeRecovery() {
        // Recovery starts at most once per activity and only while a purge is scheduled.
        if (purgeStarted || needsLogin) return
        // Set before the thread starts, so repeated calls from startLaunchChecks cannot start a
        // second recovery thread.
        purgeStarted = true
        purgeRecovering = false

        Thread(SplashStepRunner(this, 1), "qinghuan-account-purge-recovery").start()
    }

    fun startCacheCleanup() {
        if (!purgeRequested || cacheCleanupStarted || resumed) return

        // Flags change before submission so a repeated call returns at the guard above.
        cacheCleanupStarted = true
        cacheCleanupPending = false

        val context = applicationContext
        LocalDataCleaner.executor.execute(
            TaskRunnable(SplashCallback(this, 0), context.applicationContext, 15)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A launcher intent into an existing task whose route is MAIN brings the running
        // MainActivity forward and finishes without showing the splash; other routes fall through
        // to the normal splash.
        if (intent.action == Intent.ACTION_MAIN) {
            val categories = intent.categories
            if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER) && !isTaskRoot) {
                val hasSession = AuthSessionStore(this).loadSession() != null
                val consentVersion = getSharedPreferences("qinghuan_privacy_consent_v1", MODE_PRIVATE)
                    .getInt("accepted_version", 0)
                val needsConsent = consentVersion < 6
                val snapshotUser = AuthSessionStore(applicationContext).loadSession()?.user
                val snapshotProfileComplete = snapshotUser != null && CryptoUtil.isProfileComplete(snapshotUser)

                val route = if (needsConsent) {
                    EntryRoute.LOGIN
                } else if (!hasSession) {
                    EntryRoute.LOGIN
                } else if (!snapshotProfileComplete) {
                    EntryRoute.PROFILE_SETUP
                } else {
                    EntryRoute.MAIN
                }

                if (route == EntryRoute.MAIN) {
                    startActivity(
                        Intent(this, MainActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        )
                    )
                    finish()
                    return
                }
            }
        }

        EdgeToEdgeHelper.applyEdgeToEdge(window, false)
        window.navigationBarColor = 0
        val insetsController = window.decorView.let { decorView ->
            WindowCompat.getInsetsController(window, decorView)
        }
        // Light status bar appearance means dark status bar icons over the splash background.
        insetsController.isAppearanceLightStatusBars = true

        // Inflated without a parent and cast to FrameLayout; the same view serves as both
        // arguments of SplashBinding.
        val inflated = layoutInflater.inflate(R.layout.activity_splash, null, false)
            ?: throw NullPointerException("rootView")
        val rootView = inflated as FrameLayout
        binding = SplashBinding(rootView, rootView)
        binding.root.let { root ->
            setContentView(root)
        }

        // 读取待清除状态；已在计划中时启动账号清除恢复
        val pendingStore = PendingPurgeStore(this)
        val pendingState = synchronized(PendingPurgeStore.LOCK) { pendingStore.readPendingPurge() }
        // Only EmptyCacheOwner keeps the login flow; any other state starts purge recovery right
        // away.
        needsLogin = pendingState is EmptyCacheOwner
        if (!needsLogin) {
            startAccountPurgeRecovery()
        }

        binding.root.let { root ->
            root.setOnClickListener(SplashClickListener(this, 0))
        }

        // Runs startLaunchChecks once, just before the first frame; the first draw follows
        // onResume, so resumed is already true for the login path.
        binding.root.let { root ->
            OneShotPreDrawListener.add(root, Runnable { startLaunchChecks() })
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    /**
     * Removes the posted steps, cancels both requests, resets the handles to NONE and dismisses
     * the dialog before the activity is torn down.
     */
    override fun onDestroy() {
        mainHandler.let { handler ->
            handler.removeCallbacks(launchRunnable)
            handler.removeCallbacks(versionTimeout)
            handler.removeCallbacks(sessionTimeout)
        }
        versionRequest.cancel()
        userRequest.cancel()
        versionRequest = ApiRequestHandle.NONE
        userRequest = ApiRequestHandle.NONE
        consentDialog?.dismiss()
        consentDialog = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the stored intent lets copyOfflineRecheckRouteExtra read the newest route
        // extra.
        setIntent(intent)
        if (navigating || !needsLogin || !resumed) return
        val consentVersion = getSharedPreferences("qinghuan_privacy_consent_v1", MODE_PRIVATE)
            .getInt("accepted_version", 0)
        // Without stored consent the new intent changes nothing; the consent dialog or retry loop
        // already handles that state.
        if (consentVersion < 6) return
        startLaunchChecks()
    }
}

/*
 * Drives the launcher start through SplashActivity under Robolectric, using AppHost to launch the
 * app and poll until the splash starts its next screen. The server's shared store is switched per
 * test where a flow needs it. Each test reads the outcome from the activity shadow's
 * started-intent queue. Agreeing to consent opens sign-in, declining exits, and the links open the
 * legal pages. A saved session reaches the main screen, and a pending purge marker is consumed
 * before sign-in. A non-root relaunch reorders the main screen forward, and a forced update opens
 * the system gate.
 */
package com.obdavio.qinghuan

import android.content.Context
import android.view.View
import com.obdavio.qinghuan.auth.LegalContentActivity
import com.obdavio.qinghuan.auth.LoginActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.system.SystemGateActivity
import app.auth.AuthSessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** The start, from the launcher intent, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SplashJobsTest {
    @After
    fun endApp() = AppHost.end()

    /**
     * The forced-update flag lives in the shared server store, so it is cleared after every test;
     * otherwise a later launch would still be sent to the update gate.
     */
    @After
    fun resetUpdate() {
        StandInServer.store.setForceUpdate(false)
    }

    /**
     * Looks the id up under AppHost's front view rather than the activity's own content, because
     * the consent buttons sit in a dialog; it returns null until that dialog shows, which the
     * waitFor polls rely on.
     */
    private fun consentButton(splash: SplashActivity, id: Int): View? =
        AppHost.frontView(splash).findViewById(id)

    @Test
    fun firstLaunchShowsConsentAndAgreeingOpensSignIn() {
        val splash = AppHost.launch() as SplashActivity
        // The dialog appears asynchronously, so the button is polled for first; waitFor's result
        // is not asserted here, because the assertNotNull below reports a timeout.
        AppHost.waitFor { consentButton(splash, R.id.agreeButton) != null }
        val agree = consentButton(splash, R.id.agreeButton)
        assertNotNull("consent dialog", agree)
        agree!!.performClick()
        // peek leaves the intent queued so nextStartedActivity below can still take it.
        assertTrue(AppHost.waitFor { shadowOf(splash).peekNextStartedActivity() != null })
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // Agreeing stores the accepted consent version, 6, in the consent preferences; 0 is what
        // getInt returns when nothing was stored.
        assertEquals(6, splash.getSharedPreferences("qinghuan_privacy_consent_v1", Context.MODE_PRIVATE).getInt("accepted_version", 0))
    }

    @Test
    fun decliningLeavesTheApp() {
        val splash = AppHost.launch() as SplashActivity
        AppHost.waitFor { consentButton(splash, R.id.declineButton) != null }
        consentButton(splash, R.id.declineButton)!!.performClick()
        // Gives the decline handler time to finish the activity, and the check below confirms
        // nothing else was started.
        AppHost.idle(100)
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun consentLinksOpenTheLegalPages() {
        val splash = AppHost.launch() as SplashActivity
        AppHost.waitFor { consentButton(splash, R.id.privacyPolicyButton) != null }
        consentButton(splash, R.id.privacyPolicyButton)!!.performClick()
        // Read without waiting, so the legal page has to be started within the click itself.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LegalContentActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun savedSessionIsCheckedAndGoesToTheMainScreen() {
        AppHost.signIn()
        val splash = AppHost.launch() as SplashActivity
        assertTrue(AppHost.waitFor { shadowOf(splash).peekNextStartedActivity() != null })
        // The splash must have confirmed the saved session, not merely found it, before it opens
        // the main screen.
        assertTrue(splash.sessionValidation.confirmed)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun pendingAccountPurgeFinishesBeforeTheLaunch() {
        // The marker holds an int then a long, written with DataOutputStream; the test only checks
        // that the file is gone after the launch.
        val marker = java.io.File(AppHost.context.noBackupFilesDir, "pending-account-data-purge-v1")
        java.io.DataOutputStream(marker.outputStream()).use { it.writeInt(1); it.writeLong(4242L) }
        // Consent is pre-accepted at version 6 so the launch skips the dialog; commit writes
        // synchronously, before the splash reads it.
        AppHost.context.getSharedPreferences("qinghuan_privacy_consent_v1", Context.MODE_PRIVATE)
            .edit().putInt("accepted_version", 6).commit()
        val splash = AppHost.launch() as SplashActivity
        assertTrue(AppHost.waitFor { shadowOf(splash).peekNextStartedActivity() != null })
        // The start was awaited first, so the marker must already have been removed when sign-in
        // was opened.
        assertTrue(!marker.exists())
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun launcherReentryBringsTheMainScreenToFront() {
        AppHost.signIn()
        // Builds the activity from the real launcher intent but marks it as not the task root, the
        // case of reopening from the launcher while the app's task already exists.
        val intent = AppHost.context.packageManager.getLaunchIntentForPackage(AppHost.context.packageName)!!
        val controller = org.robolectric.Robolectric.buildActivity(SplashActivity::class.java, intent)
        shadowOf(controller.get()).setIsTaskRoot(false)
        // Only create is run, with no waiting, so the redirect has to happen inside onCreate.
        val splash = controller.create().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // REORDER_TO_FRONT brings an existing main screen forward instead of stacking a new one on
        // top.
        assertTrue(next.flags and android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun forcedUpdateOpensTheUpdateGate() {
        // Set before launch so the splash's check sees it; the consent still has to be accepted
        // before the gate opens.
        StandInServer.store.setForceUpdate(true)
        val splash = AppHost.launch() as SplashActivity
        AppHost.waitFor { consentButton(splash, R.id.agreeButton) != null }
        consentButton(splash, R.id.agreeButton)!!.performClick()
        assertTrue(AppHost.waitFor { shadowOf(splash).peekNextStartedActivity() != null })
        assertEquals(SystemGateActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}

package com.obdavio.qinghuan

import android.app.Activity
import android.content.Context
import android.widget.CheckBox
import android.widget.EditText
import app.auth.AuthSessionStore
import com.obdavio.qinghuan.auth.CredentialLoginActivity
import com.obdavio.qinghuan.auth.LoginActivity
import com.obdavio.qinghuan.auth.PasswordResetActivity
import com.obdavio.qinghuan.auth.ProfileSetupActivity
import com.obdavio.qinghuan.support.CustomerServiceActivity
import com.obdavio.qinghuan.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import kotlin.random.Random

/** J8, J10–J13, J17–J19: from the start to the credential sign-in screen, and signing in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    private fun newMobile() = "139" + (10_000_000 + Random.nextInt(89_999_999))

    /** The start for a user who accepted the agreements: Splash, then Login, whose one-click page is unavailable. */
    private fun credentialLogin(): CredentialLoginActivity {
        AppHost.context.getSharedPreferences("qinghuan_privacy_consent_v1", Context.MODE_PRIVATE)
            .edit().putInt("accepted_version", 6).commit()
        val screen = AppHost.followUntil(AppHost.launch(), CredentialLoginActivity::class.java)
        return screen as CredentialLoginActivity
    }

    private fun submit(screen: Activity, mobile: String, secret: String) {
        screen.findViewById<EditText>(R.id.mobileInput).setText(mobile)
        screen.findViewById<EditText>(R.id.credentialInput).setText(secret)
        screen.findViewById<CheckBox>(R.id.agreementCheck).isChecked = true
        screen.findViewById<android.view.View>(R.id.loginButton).performClick()
    }

    /** A new number asks for a code and signs in with it; returns the screen it leads to. */
    private fun signInNewNumber(mobile: String): Activity {
        val screen = credentialLogin()
        screen.findViewById<EditText>(R.id.mobileInput).setText(mobile)
        screen.findViewById<android.view.View>(R.id.credentialAction).performClick()
        assertTrue(AppHost.waitFor { StandInServer.store.lastSmsCode(mobile) != null })
        submit(screen, mobile, StandInServer.store.lastSmsCode(mobile)!!)
        assertTrue(AppHost.waitFor { shadowOf(screen).peekNextStartedActivity() != null })
        return AppHost.follow(screen)!!
    }

    @Test
    fun newNumberGetsACodeSignsInAndSetsUpItsProfile() {
        val setup = signInNewNumber(newMobile())
        assertEquals(ProfileSetupActivity::class.java.name, setup.javaClass.name)
        assertNotNull(AuthSessionStore(AppHost.context).loadSession())

        // Back on profile setup signs out and returns to sign-in (J19).
        (setup as ProfileSetupActivity).onBackPressedDispatcher.onBackPressed()
        assertTrue(AppHost.waitFor { shadowOf(setup).peekNextStartedActivity() != null })
        assertEquals(LoginActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertNull(AuthSessionStore(AppHost.context).loadSession())
    }

    @Test
    fun profileSetupTakesARandomNicknameGenderAndBirthday() {
        val mobile = newMobile()
        val setup = signInNewNumber(mobile) as ProfileSetupActivity

        val nickname = setup.findViewById<EditText>(R.id.nicknameInput)
        nickname.setText("")
        setup.findViewById<android.view.View>(R.id.randomNameButton).performClick()
        assertTrue(AppHost.waitFor { nickname.text.isNotBlank() })
        setup.findViewById<android.view.View>(R.id.femaleButton).performClick()
        setup.birthday = "2001-05-20"
        setup.findViewById<android.view.View>(R.id.completeButton).performClick()
        assertTrue(AppHost.waitFor { setup.isFinishing })
        val user = StandInServer.store.getUser(StandInServer.store.userId(mobile)!!)!!
        assertEquals(nickname.text.toString(), user.nickname)
        assertEquals("2001-05-20", user.birthday)
    }

    @Test
    fun wrongCodeAndEmptyNumberGetTheirMessages() {
        val screen = credentialLogin()
        screen.findViewById<CheckBox>(R.id.agreementCheck).isChecked = true
        screen.findViewById<android.view.View>(R.id.loginButton).performClick()
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())

        val mobile = newMobile()
        screen.findViewById<EditText>(R.id.mobileInput).setText(mobile)
        screen.findViewById<android.view.View>(R.id.credentialAction).performClick()
        AppHost.waitFor { StandInServer.store.lastSmsCode(mobile) != null }
        val wrong = if (StandInServer.store.lastSmsCode(mobile) == "000000") "111111" else "000000"
        submit(screen, mobile, wrong)
        assertTrue(AppHost.waitFor { AppHost.visibleText(screen).any { it.contains("验证码错误") } })
        assertNull(shadowOf(screen).nextStartedActivity)
        assertNull(AuthSessionStore(AppHost.context).loadSession())
    }

    @Test
    fun signInWaitsForTheAgreementsAndLeadsToResetAndSupport() {
        val screen = credentialLogin()
        screen.findViewById<EditText>(R.id.mobileInput).setText(newMobile())
        screen.findViewById<EditText>(R.id.credentialInput).setText("123456")
        screen.findViewById<android.view.View>(R.id.loginButton).performClick()
        assertTrue(AppHost.visibleText(screen).contains("请阅读并同意协议"))
        assertNull(AuthSessionStore(AppHost.context).loadSession())

        screen.findViewById<android.view.View>(R.id.passwordTab).performClick()
        screen.findViewById<android.view.View>(R.id.credentialAction).performClick()
        assertEquals(PasswordResetActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.findViewById<android.view.View>(R.id.supportLink).performClick()
        assertEquals(CustomerServiceActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun passwordSignInForAnAccountWithAPassword() {
        val mobile = newMobile()
        val id = StandInServer.store.addUser("小雨", mobile = mobile)
        StandInServer.store.setPassword(id, "secret123")
        val screen = credentialLogin()
        screen.findViewById<android.view.View>(R.id.passwordTab).performClick()
        submit(screen, mobile, "wrong-pass")
        assertTrue(AppHost.waitFor { AppHost.visibleText(screen).any { it.contains("手机号或密码错误") } })

        submit(screen, mobile, "secret123")
        assertTrue(AppHost.waitFor { shadowOf(screen).peekNextStartedActivity() != null })
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}

/*
 * Robolectric tests that drive the app's sign-in screens end to end against StandInServer, whose
 * store both seeds accounts and exposes what the app sent, such as SMS codes, sessions and
 * uploads. Most tests start through credentialLogin or oneClickPage, which write shared
 * preferences before AppHost.launch and then follow started activities to the wanted screen. The
 * private helpers fill and click views found by id, by text or by walking the view tree. Screens
 * are reached by reading the intents an activity started from its Robolectric shadow and starting
 * them through AppHost.follow or AppHost.start.
 */
package com.obdavio.qinghuan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import app.auth.AuthSessionStore
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.obdavio.qinghuan.auth.CredentialLoginActivity
import com.obdavio.qinghuan.auth.LegalContentActivity
import com.obdavio.qinghuan.auth.LoginActivity
import com.obdavio.qinghuan.auth.OneClickProtocolActivity
import com.obdavio.qinghuan.auth.PasswordResetActivity
import com.obdavio.qinghuan.auth.ProfileSetupActivity
import com.obdavio.qinghuan.chat.ChatImageCropActivity
import com.obdavio.qinghuan.support.CustomerServiceActivity
import com.obdavio.qinghuan.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File
import kotlin.random.Random

/**
 * From the start to the one-click and credential sign-in screens, signing in against the stand-in
 * server, the legal pages, password reset help and profile setup.
 */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    /**
     * Runs AppHost.end after every test in this class.
     */
    @After
    fun endApp() = AppHost.end()

    /**
     * Appends an eight-digit number from 10,000,000 to 99,999,998 to "139", so every result is 11
     * characters; a draw of 0 gives "13910000000".
     */
    private fun newMobile() = "139" + (10_000_000 + Random.nextInt(89_999_999))

    /** The start for a user who accepted the agreements: Splash, then Login, whose one-click page is unavailable. */
    private fun credentialLogin(): CredentialLoginActivity {
        // Committed synchronously before launch so the first screen already reads it; no "mobile"
        // value is written to the other preferences used by oneClickPage, and that is the case in
        // which this path ends on the credential screen.
        AppHost.context.getSharedPreferences("qinghuan_privacy_consent_v1", Context.MODE_PRIVATE)
            .edit().putInt("accepted_version", 6).commit()
        // The cast below holds only if the followed chain really reaches CredentialLoginActivity.
        val screen = AppHost.followUntil(AppHost.launch(), CredentialLoginActivity::class.java)
        return screen as CredentialLoginActivity
    }

    /**
     * Ticks the agreement box before clicking, so requests made through here never meet the
     * agreement prompt that the signInWaitsForTheAgreements test checks for.
     */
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
        // On the code tab this action asks for a code; on the password tab it opens password reset
        // instead.
        screen.findViewById<android.view.View>(R.id.credentialAction).performClick()
        // Polls until the server store has recorded a code for this number, so reading it again on
        // the next line cannot give null.
        assertTrue(AppHost.waitFor { StandInServer.store.lastSmsCode(mobile) != null })
        submit(screen, mobile, StandInServer.store.lastSmsCode(mobile)!!)
        // The sign-in answer arrives asynchronously, so this waits until an activity was started
        // before following it.
        assertTrue(AppHost.waitFor { shadowOf(screen).peekNextStartedActivity() != null })
        return AppHost.follow(screen)!!
    }

    @Test
    fun newNumberGetsACodeSignsInAndSetsUpItsProfile() {
        val setup = signInNewNumber(newMobile())
        assertEquals(ProfileSetupActivity::class.java.name, setup.javaClass.name)
        assertNotNull(AuthSessionStore(AppHost.context).loadSession())

        // The on-screen back on profile setup signs out and returns to sign-in.
        setup.findViewById<View>(R.id.backButton).performClick()
        assertTrue(AppHost.waitFor { shadowOf(setup).peekNextStartedActivity() != null })
        // nextStartedActivity removes the intent it returns, unlike the peek used to wait.
        assertEquals(LoginActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertNull(AuthSessionStore(AppHost.context).loadSession())
    }

    /** The birthday wheels of profile setup, turned to [year], [month], [day] and confirmed. */
    private fun chooseBirthday(setup: ProfileSetupActivity, year: Int, month: Int, day: Int) {
        setup.findViewById<View>(R.id.birthdayButton).performClick()
        // The wheels are taken in view-tree order, and the first three are set as year, month and
        // day.
        val wheels = views(AppHost.frontView(setup)).filterIsInstance<NumberPicker>()
        listOf(year, month, day).forEachIndexed { i, value -> wheels[i].value = value }
        AppHost.viewWithText(AppHost.frontView(setup), "确定")!!.performClick()
    }

    @Test
    fun profileSetupTakesARandomNicknameGenderAndAnAdultBirthdayThenOpensMain() {
        val mobile = newMobile()
        val setup = signInNewNumber(mobile) as ProfileSetupActivity

        val nickname = setup.findViewById<EditText>(R.id.nicknameInput)
        // Cleared first so the wait below can only pass once the random-name button has filled the
        // field.
        nickname.setText("")
        setup.findViewById<View>(R.id.randomNameButton).performClick()
        assertTrue(AppHost.waitFor { nickname.text.isNotBlank() })
        setup.findViewById<View>(R.id.femaleButton).performClick()
        // A birthday on 1 January seventeen years before the current year makes the user 17, which
        // the form refuses with the age toast.
        chooseBirthday(setup, java.time.LocalDate.now().year - 17, 1, 1)
        setup.findViewById<View>(R.id.completeButton).performClick()
        assertEquals("注册需年满 18 岁", ShadowToast.getTextOfLatestToast())

        chooseBirthday(setup, 2001, 5, 20)
        // The chosen month and day come back zero padded, as 5 and 20 become "05" and "20".
        assertEquals("2001-05-20", setup.findViewById<TextView>(R.id.birthdayButton).text.toString())
        // An unknown invite code is refused by the server and the form can be sent again.
        val complete = setup.findViewById<TextView>(R.id.completeButton)
        setup.findViewById<EditText>(R.id.inviteCodeInput).setText("0")
        complete.performClick()
        // Waits for both the error text and the re-enabled button, which shows the failed request
        // leaves the form ready to send again.
        assertTrue(AppHost.waitFor { AppHost.visibleText(setup).contains("邀请码无效") && complete.isEnabled })
        val inviter = StandInServer.store.addUser("小林", gender = "male")
        // addUser returns the new user's id, which getUser turns into the record holding the
        // invite code.
        setup.findViewById<EditText>(R.id.inviteCodeInput).setText(StandInServer.store.getUser(inviter)!!.inviteCode)
        complete.performClick()
        assertTrue(AppHost.waitFor { shadowOf(setup).peekNextStartedActivity() != null })
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        val user = StandInServer.store.getUser(StandInServer.store.userId(mobile)!!)!!
        // Compares all five fields in one list so a failure shows every mismatch at once.
        assertEquals(listOf(nickname.text.toString(), "2001-05-20", "female", true, inviter),
            listOf(user.nickname, user.birthday, user.gender, user.profileSetup, user.invitedBy))
    }

    @Test
    fun wrongCodeAndEmptyNumberGetTheirMessages() {
        val screen = credentialLogin()
        screen.findViewById<CheckBox>(R.id.agreementCheck).isChecked = true
        screen.findViewById<android.view.View>(R.id.loginButton).performClick()
        // The box is ticked but no number was typed, so the number check fires and is reported as
        // a toast.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())

        val mobile = newMobile()
        screen.findViewById<EditText>(R.id.mobileInput).setText(mobile)
        screen.findViewById<android.view.View>(R.id.credentialAction).performClick()
        AppHost.waitFor { StandInServer.store.lastSmsCode(mobile) != null }
        // Picks whichever of two fixed codes differs from the real one, so the code sent is always
        // wrong.
        val wrong = if (StandInServer.store.lastSmsCode(mobile) == "000000") "111111" else "000000"
        submit(screen, mobile, wrong)
        assertTrue(AppHost.waitFor { AppHost.visibleText(screen).any { it.contains("验证码错误") } })
        // Null here means the wrong code opened no screen.
        assertNull(shadowOf(screen).nextStartedActivity)
        assertNull(AuthSessionStore(AppHost.context).loadSession())
    }

    @Test
    fun signInWaitsForTheAgreementsAndLeadsToResetAndSupport() {
        val screen = credentialLogin()
        screen.findViewById<EditText>(R.id.mobileInput).setText(newMobile())
        screen.findViewById<EditText>(R.id.credentialInput).setText("123456")
        // The agreement box is left unticked here.
        screen.findViewById<android.view.View>(R.id.loginButton).performClick()
        // Checked at once without waiting, so the prompt is shown as on-screen text during the
        // click.
        assertTrue(AppHost.visibleText(screen).contains("请阅读并同意协议"))
        assertNull(AuthSessionStore(AppHost.context).loadSession())

        screen.findViewById<android.view.View>(R.id.passwordTab).performClick()
        screen.findViewById<android.view.View>(R.id.credentialAction).performClick()
        // On the password tab the credential action opens password reset rather than sending a
        // code.
        assertEquals(PasswordResetActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.findViewById<android.view.View>(R.id.supportLink).performClick()
        assertEquals(CustomerServiceActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun passwordSignInForAnAccountWithAPassword() {
        val mobile = newMobile()
        val id = StandInServer.store.addUser("小雨", mobile = mobile)
        // The account exists on the server with a password before the app is launched.
        StandInServer.store.setPassword(id, "secret123")
        val screen = credentialLogin()
        screen.findViewById<android.view.View>(R.id.passwordTab).performClick()
        submit(screen, mobile, "wrong-pass")
        assertTrue(AppHost.waitFor { AppHost.visibleText(screen).any { it.contains("手机号或密码错误") } })

        // The password typed survives a look at the code tab and back (the tab switch is not typing).
        val field = screen.findViewById<EditText>(R.id.credentialInput)
        field.setText("secret123")
        // The code tab empties the shared credential field, and switching back restores the
        // password.
        screen.findViewById<View>(R.id.codeTab).performClick()
        assertEquals("", field.text.toString())
        screen.findViewById<View>(R.id.passwordTab).performClick()
        assertEquals("secret123", field.text.toString())
        // The number and the ticked box left by the earlier submit are still in place, so only the
        // button is clicked.
        screen.findViewById<View>(R.id.loginButton).performClick()
        assertTrue(AppHost.waitFor { shadowOf(screen).peekNextStartedActivity() != null })
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    /** The views of [root]'s tree, depth first. */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Matches the whole text exactly and throws if no TextView matches.
     */
    private fun textView(root: View, text: String): TextView =
        views(root).filterIsInstance<TextView>().first { it.text.toString() == text }

    /** The link spans of the text view in [root] whose text holds [name], clicked. */
    private fun clickLink(root: View, name: String) {
        // Matches by containment, so the first TextView whose text includes the name is used.
        val view = views(root).filterIsInstance<TextView>().first { it.text.contains(name) }
        val text = view.text as Spanned
        val start = text.indexOf(name)
        // Takes the span covering the name's characters, from its first index for name.length
        // characters, and fails unless exactly one ClickableSpan lies there.
        text.getSpans(start, start + name.length, ClickableSpan::class.java).single().onClick(view)
    }

    /** The Login screen of a user who accepted the agreements, with the one-click page showing for [mobile]. */
    private fun oneClickPage(mobile: String): LoginActivity {
        // Unlike credentialLogin, this also commits the given mobile before launch; with it the
        // Login screen shows its one-click page as a dialog, which the wait below checks for.
        AppHost.context.getSharedPreferences("com.mobile.auth.standin", Context.MODE_PRIVATE)
            .edit().putString("mobile", mobile).commit()
        AppHost.context.getSharedPreferences("qinghuan_privacy_consent_v1", Context.MODE_PRIVATE)
            .edit().putInt("accepted_version", 6).commit()
        val login = AppHost.followUntil(AppHost.launch(), LoginActivity::class.java) as LoginActivity
        assertTrue(AppHost.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        return login
    }

    /** What the legal screen's WebView is handed for the page it loads: the page its interceptor fetches. */
    private fun servedPage(screen: LegalContentActivity): String {
        val web = screen.findViewById<WebView>(R.id.legalWebView)
        // The shadow WebView records the URL it was asked to load but renders nothing, so the page
        // is obtained by calling the client's interceptor with a request for that URL.
        val url = Uri.parse(shadowOf(web).lastLoadedUrl)
        val request = object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The non-null assertion fails the test if the interceptor does not serve the URL itself.
        val response = shadowOf(web).webViewClient.shouldInterceptRequest(web, request)!!
        assertEquals(200, response.statusCode)
        // The response body is read whole and decoded as UTF-8.
        return response.data.readBytes().toString(Charsets.UTF_8)
    }

    @Test
    fun oneClickSignInWithThePhonesNumberEndsInASession() {
        val mobile = newMobile()
        val login = oneClickPage(mobile)
        val page = AppHost.frontView(login)
        // The one-click page holds exactly one checkbox, the agreement box, which must be ticked
        // before the button works.
        views(page).filterIsInstance<CheckBox>().single().isChecked = true
        textView(page, "一键登录").performClick()
        assertTrue(AppHost.waitFor { shadowOf(login).peekNextStartedActivity() != null })
        assertEquals(ProfileSetupActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val session = AuthSessionStore(AppHost.context).loadSession()!!
        // The stored session's token must map on the server to a user with the number written into
        // the preferences.
        assertEquals(mobile, StandInServer.store.userForToken(session.token)!!.mobile)
    }

    @Test
    fun oneClickPagesProtocolLinkOpensTheAgreementByItsAction() {
        val login = oneClickPage(newMobile())
        clickLink(AppHost.frontView(login), "《服务协议》")
        // The link sends an intent by action rather than by class, so the activity that handles it
        // is looked up in the manifest below.
        val sent = shadowOf(login).nextStartedActivity
        assertEquals("com.obdavio.qinghuan.action.ONE_CLICK_PROTOCOL", sent.action)
        val target = AppHost.context.packageManager.resolveActivity(sent, 0)!!.activityInfo
        val protocol = AppHost.start(Intent(sent).setClassName(target.packageName, target.name))
        assertEquals(OneClickProtocolActivity::class.java.name, protocol.javaClass.name)
        // The protocol activity forwards to the legal content screen, which is followed and
        // checked for title and served text.
        val legal = AppHost.follow(protocol) as LegalContentActivity
        assertEquals("用户服务协议", legal.findViewById<TextView>(R.id.pageTitle).text.toString())
        assertTrue(servedPage(legal).contains("注册或使用即表示你同意遵守本协议"))
    }

    @Test
    fun withoutTheCarriersNumberOneClickFallsBackToCredentialSignIn() {
        credentialLogin()
        // This toast is what credentialLogin's start shows when no number is available for
        // one-click sign-in.
        assertEquals("当前设备不满足本机号码认证条件，请使用其他登录方式", ShadowToast.getTextOfLatestToast())
        assertNull(AuthSessionStore(AppHost.context).loadSession())
    }

    @Test
    fun legalLinksShowTheAgreementAndPolicyTheServerServes() {
        val screen = credentialLogin()
        val links = screen.findViewById<View>(R.id.agreementText)
        // The search is limited to the agreement text view, and each link click starts a legal
        // screen that follow picks up.
        clickLink(links, "服务协议")
        val service = AppHost.follow(screen) as LegalContentActivity
        assertEquals("用户服务协议", service.findViewById<TextView>(R.id.pageTitle).text.toString())
        assertTrue(servedPage(service).contains("注册或使用即表示你同意遵守本协议"))
        clickLink(links, "隐私政策")
        val privacy = AppHost.follow(screen) as LegalContentActivity
        assertEquals("隐私政策", privacy.findViewById<TextView>(R.id.pageTitle).text.toString())
        assertTrue(servedPage(privacy).contains("我们重视你的个人信息保护"))
    }

    @Test
    fun passwordResetPointsToSupport() {
        val screen = credentialLogin()
        screen.findViewById<View>(R.id.passwordTab).performClick()
        screen.findViewById<View>(R.id.credentialAction).performClick()
        val reset = AppHost.follow(screen) as PasswordResetActivity
        assertTrue(AppHost.visibleText(reset).contains("如需找回密码，请联系客服协助处理。"))
        reset.findViewById<View>(R.id.contactSupportButton).performClick()
        assertEquals(CustomerServiceActivity::class.java.name, shadowOf(reset).nextStartedActivity.component!!.className)
        reset.findViewById<View>(R.id.backButton).performClick()
        assertTrue(reset.isFinishing)
    }

    @Test
    fun profileSetupCropsThePickedAvatarAndUploadsIt() {
        val mobile = newMobile()
        val setup = signInNewNumber(mobile) as ProfileSetupActivity
        val picked = File(setup.cacheDir, "picked.png")
        // A 48 by 48 PNG written into the cache directory serves as the picked image.
        picked.outputStream().use { Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Without photo access the app explains first; "继续" opens the picker, whose choice goes to the crop screen.
        setup.findViewById<View>(R.id.avatarButton).performClick()
        // Without photo access a rationale dialog comes first; its continue button opens the
        // picker, which is recognised by the end of its class name.
        AppHost.viewWithText(AppHost.frontView(setup), "继续")!!.performClick()
        assertTrue(AppHost.waitFor { shadowOf(setup).peekNextStartedActivity() != null })
        assertTrue(shadowOf(setup).nextStartedActivity.component!!.className.endsWith("PictureSelectorSupporterActivity"))
        // Hands the result straight to the listener kept in the picker library's global config, as
        // if the picker had returned this image.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener
            .onResult(arrayListOf(LocalMedia().apply { path = picked.absolutePath; mimeType = "image/png" }))
        val cropIntent = shadowOf(setup).nextStartedActivity
        // The crop intent is started by hand, and confirming the crop finishes that screen.
        val crop = AppHost.start(cropIntent) as ChatImageCropActivity
        AppHost.viewWithText(crop.window.decorView, "使用该头像")!!.performClick()
        assertTrue(crop.isFinishing)
        // Delivers RESULT_OK without data to the setup screen, which then uploads and shows its
        // toast.
        shadowOf(setup).receiveResult(cropIntent, Activity.RESULT_OK, null)
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "头像已上传" })
        val user = StandInServer.store.getUser(StandInServer.store.userId(mobile)!!)!!
        // The user's avatar value carries an "uploads/" prefix, which is dropped to key the
        // store's uploads map.
        val uploaded = StandInServer.store.uploads[user.avatar.removePrefix("uploads/")]!!.bytes
        // The 48-pixel source image comes back from the upload 720 pixels wide.
        assertEquals(720, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.size).width)
    }

    @Test
    fun protocolScreenLoadsOnlyAnHttpsAgreement() {
        fun open(url: String): Activity {
            // Builds the same action intent the one-click link sends, limited to this app's
            // package, with url and name extras.
            val intent = Intent("com.obdavio.qinghuan.action.ONE_CLICK_PROTOCOL").setPackage(AppHost.context.packageName)
                .putExtra("url", url).putExtra("name", "中国移动认证服务条款")
            val target = AppHost.context.packageManager.resolveActivity(intent, 0)!!.activityInfo
            return AppHost.start(intent.setClassName(target.packageName, target.name))
        }
        val carrier = open("https://wap.cmpassport.com/resources/html/contract.html")
        // An https address is kept: the given name shows as text and the WebView loads the URL
        // unchanged.
        assertTrue(AppHost.visibleText(carrier).contains("中国移动认证服务条款"))
        val web = views(carrier.window.decorView).filterIsInstance<WebView>().single()
        assertEquals("https://wap.cmpassport.com/resources/html/contract.html", shadowOf(web).lastLoadedUrl)
        // The same address over plain http makes the screen finish at once.
        assertTrue(open("http://wap.cmpassport.com/resources/html/contract.html").isFinishing)
    }
}

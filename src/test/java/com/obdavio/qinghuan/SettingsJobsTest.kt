/*
 * Drives the social lists, preferences, settings, safety, account, support and forced-update
 * screens under Robolectric. It seeds StandInServer's store, and for actions by other users it
 * posts to the server's HTTP API with their tokens. Tests start from the profile tab and move
 * between screens with open, which taps a label and follows the started activity through
 * AppHost.follow. Each test checks both the UI text and the store. Views are found by whole text
 * lines, content descriptions or EditText type, and taps climb to the nearest clickable ancestor;
 * two @After hooks end AppHost and turn the forced update off.
 */
package com.obdavio.qinghuan

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import app.auth.AuthSessionStore
import app.callbacks.ImagePickHandler
import com.obdavio.qinghuan.assets.MembershipActivity
import com.obdavio.qinghuan.auth.LegalContentActivity
import com.obdavio.qinghuan.auth.LoginActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.LoginRequest
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.safety.SafetyCenterActivity
import com.obdavio.qinghuan.safety.SafetyRecordDetailActivity
import com.obdavio.qinghuan.settings.*
import com.obdavio.qinghuan.social.*
import com.obdavio.qinghuan.support.CustomerServiceActivity
import com.obdavio.qinghuan.system.SystemGateActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * The social lists, social preferences,
 * settings, safety settings, account security, safety centre, support and the forced update, from
 * the main screen of a signed-in user against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @After
    fun endApp() = AppHost.end()

    /**
     * A getter, so every use reads the current StandInServer.store.
     */
    private val store get() = StandInServer.store
    /**
     * Base64 of a PNG image, served by the content resolver as the body of a picked gallery image.
     */
    private val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="

    /**
     * Depth-first search for a visible TextView with the text as one whole line, so "关注" matches
     * "1\n关注" but not "已关注"; an invisible view hides its subtree.
     */
    private fun findText(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && text in root.text.toString().lines()) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the shown text as a user would, once it shows: the view or its nearest clickable parent. */
    private fun tap(activity: Activity, text: String) {
        // The wait's result is ignored: a text that never appears fails at checkNotNull, with the
        // visible text in the message.
        AppHost.waitFor { findText(AppHost.frontView(activity), text) != null }
        var v: View? = checkNotNull(findText(AppHost.frontView(activity), text)) { "no \"$text\" in ${AppHost.visibleText(activity)}" }
        // Climbs by isClickable to the first clickable ancestor; if there is none, checkNotNull
        // fails.
        while (v != null && !v.isClickable) v = v.parent as? View
        checkNotNull(v).performClick()
    }

    private fun shows(activity: Activity, text: String) = AppHost.waitFor { AppHost.visibleText(activity).any { text in it } }

    /** The signed-in main screen on its profile tab. */
    private fun profileTab(): MainActivity {
        val main = AppHost.home()
        main.findViewById<View>(R.id.navProfile).performClick()
        // The tab counts as ready once the "设置中心" row text is visible.
        check(shows(main, "设置中心"))
        return main
    }

    /** Taps [text] and follows to the screen it starts. */
    private fun open(from: Activity, text: String): Activity {
        tap(from, text)
        // Uses peek so the started intent stays queued for AppHost.follow to take.
        check(AppHost.waitFor { shadowOf(from).peekNextStartedActivity() != null }) { "\"$text\" opened nothing" }
        return AppHost.follow(from)!!
    }

    /** Another user acting on the stand-in server through its API. */
    private fun asUser(userId: Long, member: String, json: String) {
        // Posts JSON to api/<member> with a token for that user from the store in a "token"
        // header; any reply body without "\"code\":1" fails with the body as the message.
        val conn = URL(StandInServer.baseUrl + "api/" + member).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("token", store.tokenFor(userId))
        conn.outputStream.use { it.write(json.toByteArray()) }
        val reply = conn.inputStream.readBytes().decodeToString()
        check("\"code\":1" in reply) { reply }
    }

    @Test
    fun followingFansAndVisitorsListsShowThoseUsers() {
        val me = AppHost.signIn()
        store.follow(me, store.addUser("小林")); store.follow(store.addUser("小美"), me); store.visit(store.addUser("访客甲"), me)
        val main = profileTab()
        val following = open(main, "关注") as SocialUserListActivity
        assertTrue(shows(following, "小林") && shows(following, "已关注"))
        val fans = open(main, "粉丝")
        assertTrue(shows(fans, "小美") && shows(fans, "回关"))
        // Without VIP, the visitors page gives the number of visitors but hides their names.
        val visitors = open(main, "访客")
        assertTrue(shows(visitors, "共有 1 位用户访问过你"))
        assertTrue(AppHost.visibleText(visitors).none { "访客甲" in it })
    }

    @Test
    fun fanIsFollowedBackAndLockedVisitorsLeadToVip() {
        val me = AppHost.signIn()
        val fan = store.addUser("小美"); val visitor = store.addUser("访客乙")
        store.follow(fan, me); store.visit(visitor, me)
        val main = profileTab()
        val fans = open(main, "粉丝")
        assertTrue(shows(fans, "回关"))
        tap(fans, "回关")
        // Following back a fan is stored on the server, and the row then reads "互相关注".
        assertTrue(AppHost.waitFor { store.isFollowing(me, fan) })
        assertTrue(shows(fans, "互相关注"))
        // The tapped row text is the fan's bio line; it opens their profile with the id as a
        // String extra.
        val profile = open(fans, "你好，我是小美") as UserProfileActivity
        assertEquals(fan.toString(), profile.intent.getStringExtra("person_id"))

        val visitors = open(main, "访客")
        assertTrue(shows(visitors, "开通VIP"))
        // The locked page's VIP button opens membership; after setVip, a freshly opened visitors
        // page names the visitor and offers "查看资料".
        assertEquals(MembershipActivity::class.java, open(visitors, "开通VIP").javaClass)
        // A VIP member sees who visited.
        store.setVip(me, true)
        val unlocked = open(main, "访客")
        assertTrue(shows(unlocked, "访客乙") && shows(unlocked, "查看资料"))
    }

    @Test
    fun guardRelationshipsListWhomIGuardAndWhoGuardsMeAndOpenTheirStatus() {
        val me = AppHost.signIn()
        val giver = store.addUser("守护者")
        val guarded = store.addUser("被守护")
        store.setCoins(giver, 100.0)
        store.setCoins(me, 100.0)
        // Each user pays for one gift of id "2" with its own request_id, so the giver→me and
        // me→guarded relations each hold one user; both are given coins first.
        asUser(giver, "send_gift", """{"request_id":"g1","gift_id":"2","quantity":1,"recipient_id":"$me"}""")
        asUser(me, "send_gift", """{"request_id":"g2","gift_id":"2","quantity":1,"recipient_id":"$guarded"}""")
        val main = profileTab()
        val relationships = open(main, "守护关系") as RelationshipActivity
        // 我守护 (the first tab) holds the one I gave a gift to; 守护我 the one who gave me one.
        assertTrue(shows(relationships, "被守护"))
        assertFalse(AppHost.visibleText(relationships).any { "守护者" in it })
        tap(relationships, "守护我")
        assertTrue(shows(relationships, "守护者"))
        assertFalse(AppHost.visibleText(relationships).any { "被守护" in it })
        val status = open(relationships, "守护者")
        assertEquals(GuardianStatusActivity::class.java, status.javaClass)
        assertTrue(shows(status, "守护者"))
    }

    @Test
    fun onlineStatusGreetingAndChargesSaveOnTheServer() {
        val me = AppHost.signIn()
        store.setVip(me, true)
        val main = profileTab()
        // A user hidden from in a chat's settings stays hidden when the online status is saved.
        val peer = store.addUser("小北").toString()
        // The peer is added straight to the user's hidden set before the online status is saved.
        store.getUser(me)!!.hiddenUserIds += peer
        val online = open(main, "在线状态") as SocialPreferencesActivity
        tap(online, "○ 隐身"); tap(online, "保存")
        assertTrue(shows(online, "在线状态已保存"))
        // Saving stealth sets it on the server and leaves the hidden set at exactly that peer.
        assertTrue(store.getUser(me)!!.stealth)
        assertEquals(setOf(peer), store.getUser(me)!!.hiddenUserIds)

        // The greeting page, with the extras the profile menu's greeting action puts in.
        val greeting = AppHost.start(Intent(main, SocialPreferencesActivity::class.java).putExtra("mode", "GREETING"))
        assertTrue(shows(greeting, "打招呼文字"))
        fields(greeting).first().setText("你好呀，交个朋友")
        tap(greeting, "提交审核")
        assertTrue(shows(greeting, "打招呼文字已提交审核"))
        assertEquals("你好呀，交个朋友", store.getUser(me)!!.greetingText)

        val charges = open(main, "聊天收费") as SocialPreferencesActivity
        assertTrue(shows(charges, "保存收费设置"))
        // Choosing the 10-coin option and saving stores messageCharge as 10.
        tap(charges, "○ 10 金币/条"); tap(charges, "保存收费设置")
        assertTrue(shows(charges, "收费设置已保存"))
        assertEquals(10, store.getUser(me)!!.messageCharge)
    }

    /** The settings hub, opened from the profile tab. */
    private fun settingsHub(): SettingsActivity = open(profileTab(), "设置中心") as SettingsActivity

    private fun startedBy(activity: Activity, text: String): Intent {
        tap(activity, text)
        // Takes the intent straight after the tap, without waiting, so the row must start its
        // screen within the tap; nextStartedActivity removes it from the queue.
        return checkNotNull(shadowOf(activity).nextStartedActivity) { "\"$text\" opened nothing" }
    }

    @Test
    fun settingsHubOpensItsScreens() {
        AppHost.signIn()
        val hub = settingsHub()
        assertTrue(shows(hub, "账号与使用设置"))
        // Each row must start its screen with the given "mode" extra; rows passed no mode must
        // carry none, because a null expected value is compared too.
        fun opens(text: String, type: Class<*>, mode: String? = null) = startedBy(hub, text).let {
            assertEquals(type.name, it.component!!.className); assertEquals(mode, it.getStringExtra("mode"))
        }
        opens("黑名单", SafetySettingsActivity::class.java, "BLACKLIST")
        opens("青少年模式", SafetySettingsActivity::class.java, "TEENAGER")
        opens("账号与安全", AccountSecurityActivity::class.java, "OVERVIEW")
        opens("在线客服", CustomerServiceActivity::class.java)
        opens("举报与反馈", SafetyCenterActivity::class.java, "FEEDBACK")
        opens("服务协议", LegalContentActivity::class.java)
        opens("关于我们", AboutActivity::class.java)
    }

    @Test
    fun loggingOutEndsTheSessionAndOpensSignIn() {
        val me = AppHost.signIn()
        val hub = settingsHub()
        // Logout is confirmed in a dialog; then sign-in starts, no session is left saved on the
        // device and the server counts no active session for the user.
        tap(hub, "退出登录")
        tap(hub, "退出")
        assertTrue(AppHost.waitFor { shadowOf(hub).peekNextStartedActivity() != null })
        assertEquals(LoginActivity::class.java.name, shadowOf(hub).nextStartedActivity.component!!.className)
        assertNull(AuthSessionStore(AppHost.context).loadSession())
        assertEquals(0, store.activeSessions(me))
    }

    /**
     * Matches a row by its full content description, which spells out the title, the state and,
     * while saving, a server-pending note.
     */
    private fun row(activity: Activity, description: String) =
        allViews(activity.window.decorView).firstOrNull { it.contentDescription?.toString() == description }

    @Test
    fun notificationAndPrivacySwitchesSaveOnTheServerAndShowAfterARestart() {
        val me = AppHost.signIn()
        val hub = settingsHub()
        val notifications = open(hub, "新消息通知")
        assertTrue(AppHost.waitFor { row(notifications, "振动，已开启") != null })
        // While the vibration save is in flight, the other rows carry the pending note and take no
        // click.
        row(notifications, "振动，已开启")!!.performClick()
        // While the save waits for the server, the dimmed rows take no tap.
        assertFalse(row(notifications, "声音，已开启，服务器处理中")!!.isClickable)
        assertTrue(AppHost.waitFor { !store.getUser(me)!!.notification.vibrationEnabled })
        assertTrue(AppHost.waitFor { row(notifications, "振动，已关闭") != null })
        // Reopening the screen reads the saved state: vibration off and sound unchanged.
        val again = open(hub, "新消息通知")
        assertTrue(AppHost.waitFor { row(again, "振动，已关闭") != null && row(again, "声音，已开启") != null })

        val privacy = open(hub, "隐私设置")
        assertTrue(AppHost.waitFor { row(privacy, "隐藏当前城市，已关闭") != null })
        // The privacy switch follows the same path: the tap saves hideCity on the server, and
        // reopening shows it on.
        row(privacy, "隐藏当前城市，已关闭")!!.performClick()
        assertTrue(AppHost.waitFor { store.getUser(me)!!.hideCity })
        val reopened = open(hub, "隐私设置")
        assertTrue(AppHost.waitFor { row(reopened, "隐藏当前城市，已开启") != null })
    }

    @Test
    fun unblockedUserLeavesTheBlacklist() {
        val me = AppHost.signIn()
        val other = store.addUser("黑名单甲")
        store.block(me, other)
        val blacklist = open(settingsHub(), "黑名单")
        assertTrue(shows(blacklist, "黑名单甲") && shows(blacklist, "已限制 1 位用户"))
        // After confirming, the block is gone on the server and the list shows its empty state.
        tap(blacklist, "移出")
        tap(blacklist, "确认移出")
        assertTrue(AppHost.waitFor { !store.isBlockedBy(me, other) })
        assertTrue(shows(blacklist, "暂无黑名单"))
    }

    @Test
    fun teenagerModeTurnsOnWithAPinAndOffOnlyWithTheRightOne() {
        val me = AppHost.signIn()
        val teen = open(settingsHub(), "青少年模式") as SafetySettingsActivity
        fun submit(pin: String, button: String) {
            // A tap while the status reloads (after each answer) is dropped, as the screen does.
            assertTrue(AppHost.waitFor { !teen.teenagerLoading && !teen.teenagerSubmitting } && shows(teen, button))
            fields(teen).first().setText(pin)
            tap(teen, button)
        }
        submit("1234", "开启青少年模式")
        assertTrue(AppHost.waitFor { store.teenagerEnabled(me) })
        // A wrong PIN is refused with a toast starting "密码错误", and teenager mode stays on.
        submit("0000", "验证并退出青少年模式")
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("密码错误") == true })
        assertTrue(store.teenagerEnabled(me))
        submit("1234", "验证并退出青少年模式")
        assertTrue(AppHost.waitFor { !store.teenagerEnabled(me) })
        assertTrue(shows(teen, "开启青少年模式"))
    }

    @Test
    fun storageShowsSizesAndClearsTheTemporaryCache() {
        AppHost.signIn()
        val cache = AppHost.context.cacheDir
        // Seeds a 3 × 1024 × 1024-byte temporary file and a 5000-byte image under
        // qinghuan-media/image.
        val temp = File(cache, "upload-temp.bin").apply { writeBytes(ByteArray(3 * 1024 * 1024)) }
        File(cache, "qinghuan-media/image").apply { mkdirs() }.resolve("a.jpg").writeBytes(ByteArray(5000))
        val storage = open(settingsHub(), "存储空间")
        fun sizeOf(title: String): TextView {
            // The size label is the last child of the row two levels above the title; it holds the
            // size and "清理" on two lines.
            val row = findText(storage.window.decorView, title)!!.parent.parent as ViewGroup
            return row.getChildAt(row.childCount - 1) as TextView
        }
        assertTrue(shows(storage, "临时缓存"))
        // 3 × 1024 × 1024 bytes show as "3.0 MB" and 5000 bytes as "4.9 KB" (5000 / 1024 ≈ 4.88),
        // so sizes use 1024-based units with one decimal.
        assertEquals("3.0 MB\n清理", sizeOf("临时缓存").text.toString())
        assertEquals("4.9 KB\n清理", sizeOf("图片缓存").text.toString())
        // Clearing the temporary cache, after confirming, deletes the file and shows "0 B", while
        // the image cache stays at 4.9 KB.
        sizeOf("临时缓存").performClick()
        tap(storage, "确认")
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "本机存储已更新" })
        assertTrue(AppHost.waitFor { findText(storage.window.decorView, "临时缓存") != null && sizeOf("临时缓存").text.startsWith("0 B") })
        assertTrue(!temp.exists())
        assertEquals("4.9 KB\n清理", sizeOf("图片缓存").text.toString())
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheLegalPages() {
        AppHost.signIn()
        val about = open(settingsHub(), "关于我们")
        assertTrue(shows(about, "版本 1.1.0 (9)"))
        // The privacy button starts the legal screen with legal_kind "PRIVACY".
        about.findViewById<View>(R.id.privacyPolicyButton).performClick()
        val legal = shadowOf(about).nextStartedActivity
        assertEquals(LegalContentActivity::class.java.name, legal.component!!.className)
        assertEquals("PRIVACY", legal.getStringExtra("legal_kind"))
    }

    @Test
    fun supportPageLoadsFromThisMachineAndTakesACameraPhoto() {
        val me = AppHost.signIn()
        val support = open(profileTab(), "在线客服") as CustomerServiceActivity
        val web = support.findViewById<WebView>(R.id.customerServiceWebView)
        // The support page is loaded from the host's base URL, with the user's id in uniqueId.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith(AppHost.baseUrl + "support/index.html?uniqueId=qinghuan_$me"))

        // The page's file input, with the camera allowed (the phone has a camera app).
        shadowOf(AppHost.context as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA)
        var delivered: Array<Uri>? = null
        // File-chooser parameters as a page's image input with capture gives them: open one file,
        // image types and capture enabled.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = true
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Calls the WebView's chrome client directly; the callback keeps whatever Uris it is
        // handed.
        shadowOf(web).webChromeClient!!.onShowFileChooser(web, { delivered = it }, params)
        // The screen answers with a camera capture intent whose output Uri uses the app's
        // FileProvider authority.
        val capture = shadowOf(support).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.obdavio.qinghuan.fileprovider", output.authority)
        support.captureFiles[output]!!.writeBytes(ByteArray(64) { 1 }) // the camera app writes the photo
        shadowOf(support).receiveResult(capture, Activity.RESULT_OK, null)
        // Once the camera result comes back OK, exactly the output Uri reaches the page's
        // callback.
        assertEquals(listOf(output), delivered?.toList())
    }

    @Test
    fun feedbackAndAReportWithAnImageAreListedInTheRecordsAndTheReportCanBeRevoked() {
        val me = AppHost.signIn()
        val target = store.addUser("被举报人")
        val main = profileTab()
        // Feedback reaches the server with its type and the form's request id.
        val feedback = AppHost.start(Intent(main, SafetyCenterActivity::class.java).putExtra("mode", "FEEDBACK")) as SafetyCenterActivity
        tap(feedback, "使用问题")
        fields(feedback).first().setText("打开消息页时会卡住")
        tap(feedback, "提交反馈")
        assertTrue(AppHost.waitFor { store.safetyRecordsOf(me).isNotEmpty() })
        assertEquals("usage", store.safetyRecordsOf(me).single().category)
        // The client request id must have the 8-4-4-4-12 lowercase hex shape of a UUID.
        assertTrue(store.safetyRecordsOf(me).single().clientRequestId.matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")))
        tap(feedback, "返回")
        // The report screen as the user profile's report action starts it (DialogClickListener 1).
        val report = AppHost.start(Intent(main, SafetyCenterActivity::class.java).putExtra("mode", "REPORT")
            .putExtra("target", "用户 被举报人").putExtra("target_user_id", target.toString())) as SafetyCenterActivity
        tap(report, "骚扰辱骂")
        // A gallery picture, as the picker hands it back to the screen's pick handler.
        val image = Uri.parse("content://com.android.externalstorage.documents/document/shot.png")
        // The content Uri is backed by the PNG bytes through the resolver shadow, and the pick
        // handler receives the list as the picker's callback would hand it.
        shadowOf(report.contentResolver).registerInputStreamSupplier(image) { Base64.getDecoder().decode(PNG).inputStream() }
        ImagePickHandler(report, 0).invoke(listOf(image))
        tap(report, "提交举报")
        // Both records now exist: the report keeps its category and one evidence URL for its one
        // image.
        assertTrue(AppHost.waitFor { store.safetyRecordsOf(me).size == 2 })
        val record = store.safetyRecordsOf(me).single { it.kind == "report" }
        assertEquals("harassment", record.category)
        assertEquals(1, record.evidenceUrls.size)

        // Marks the feedback resolved on the server with a reply, which its detail then shows
        // without offering withdrawal.
        store.handleSafetyRecord(store.safetyRecordsOf(me).single { it.kind == "feedback" }.id, "resolved", "已修复")
        assertTrue(shows(report, "查看进度"))
        val status = open(report, "查看进度")
        assertTrue(shows(status, "举报 · 骚扰辱骂") && shows(status, "反馈 · 使用问题"))
        // The handled feedback offers no withdrawal.
        val handled = open(status, "反馈 · 使用问题")
        assertTrue(shows(handled, "已修复"))
        assertFalse(AppHost.visibleText(handled).any { "撤销反馈" in it })
        val detail = open(status, "举报 · 骚扰辱骂") as SafetyRecordDetailActivity
        assertTrue(shows(detail, "截图证据 1：点击查看") && shows(detail, "撤销投诉"))
        // Revoking the still-open report sets "revoked" on the record object fetched earlier, so
        // the store updates that object in place.
        tap(detail, "撤销投诉")
        tap(detail, "确认撤销")
        assertTrue(AppHost.waitFor { record.status == "revoked" })
        assertTrue(AppHost.waitFor { detail.isFinishing })
        assertEquals("投诉已撤销", ShadowToast.getTextOfLatestToast())
    }


    private fun signsIn(mobile: String, password: String): Boolean {
        // Logs in with a fresh API client and waits for its callback; only ApiResult.Success
        // counts as signed in.
        var result: ApiResult<AuthUser>? = null
        QinghuanApiClient(AppHost.context).loginPassword(LoginRequest(mobile, password)) { result = it }
        check(AppHost.waitFor { result != null })
        return result is ApiResult.Success
    }

    @Test
    fun passwordAndMobileChangeAndTheNewPasswordSignsIn() {
        val me = AppHost.signIn()
        val mobile = store.getUser(me)!!.mobile
        val overview = open(profileTab(), "账号与安全")
        assertTrue(shows(overview, "修改登录密码"))
        val password = open(overview, "登录密码") as AccountSecurityActivity
        // The page is drawn again once the account has loaded: the fields are filled after that.
        assertTrue(AppHost.waitFor { !password.userLoading })
        // Every field gets the same value, so the new password and its confirmation match.
        fields(password).forEach { it.setText("newpass88") }
        tap(password, "确认修改")
        // Given a longer wait; on failure the message carries the screen text and the latest
        // toast.
        assertTrue("${AppHost.visibleText(password)} ${ShadowToast.getTextOfLatestToast()}", AppHost.waitFor(20_000) { password.isFinishing })
        assertEquals("登录密码已修改", ShadowToast.getTextOfLatestToast())
        // The new password logs in, and the earlier one no longer does.
        assertTrue(signsIn(mobile, "newpass88"))
        assertTrue(!signsIn(mobile, "secret123"))

        val change = open(overview, "手机号") as AccountSecurityActivity
        assertTrue(AppHost.waitFor { !change.userLoading })
        // The SMS code is read back from the store and entered to reach step 2.
        tap(change, "获取验证码")
        assertTrue(AppHost.waitFor { store.lastSmsCode(mobile) != null })
        fields(change).single().setText(store.lastSmsCode(mobile))
        tap(change, "下一步")
        assertTrue(shows(change, "第 2 步"))
        // "136" plus a number from 10_000_000 to 99_999_998, always eight digits, for example
        // 10_000_000 + 5 gives 13610000005.
        val newMobile = "136" + (10_000_000 + kotlin.random.Random.nextInt(89_999_999))
        fields(change).first().setText(newMobile)
        AppHost.idle(60_000) // the first code's countdown runs out
        // The button may read either label, depending on whether the countdown has reset it.
        tap(change, if ("重新获取" in AppHost.visibleText(change)) "重新获取" else "获取验证码")
        assertTrue(AppHost.waitFor { store.lastSmsCode(newMobile) != null })
        fields(change).last().setText(store.lastSmsCode(newMobile))
        tap(change, "确认修改手机号")
        assertTrue(AppHost.waitFor { store.getUser(me)!!.mobile == newMobile })
        assertTrue(AppHost.waitFor { change.isFinishing })
    }

    @Test
    fun otherDeviceIsSignedOutAndCancellationIsApplied() {
        val me = AppHost.signIn()
        store.tokenFor(me) // a second device signed in as the same user
        assertEquals(2, store.activeSessions(me))
        val overview = open(profileTab(), "账号与安全")
        val devices = open(overview, "登录设备")
        assertTrue(shows(devices, "Test device"))
        // The sign-out action is the last child of the device's row.
        val row = findText(devices.window.decorView, "Test device")!!.parent as ViewGroup
        row.getChildAt(row.childCount - 1).performClick()
        tap(devices, "确认下线")
        assertTrue(AppHost.waitFor { store.activeSessions(me) == 1 })
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "目标设备已退出登录" })

        // Cancellation is recorded on the server, and the screen shows its pending status.
        val delete = open(overview, "注销账号")
        tap(delete, "提交注销申请")
        tap(delete, "确认注销")
        assertTrue(AppHost.waitFor { store.getUser(me)!!.cancellation != null })
        assertTrue(shows(delete, "已提交注销申请（pending）"))
    }

    /**
     * Turns the forced update off in the store after every test, so it does not carry into the
     * next one.
     */
    @After
    fun noUpdate() = store.setForceUpdate(false)

    @Test
    fun forcedUpdateRefusesAMismatchedPackageThenVerifiesAndHandsTheGoodOneToTheInstaller() {
        AppHost.signIn()
        // 4096 bytes following a repeating 0 to 250 pattern.
        val good = ByteArray(4096) { (it % 251).toByte() }
        store.setUpdatePackage(good)
        store.setForceUpdate(true)
        store.serveMismatchedUpdate(ByteArray(good.size)) // same size, other bytes: the SHA-256 differs
        // The launch screen starts the gate; the gate is built from that intent with its own
        // controller so its lifecycle can be driven later.
        val splash = AppHost.launch()
        assertTrue(AppHost.waitFor { shadowOf(splash).peekNextStartedActivity() != null })
        val controller = Robolectric.buildActivity(SystemGateActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        val gate = controller.get()
        // The phone's package parser (Robolectric reads no archives): the installed app and the package
        // downloaded to updates/ carry the same signer.
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(64) { 7 }))) }
        // The installed package and the archive at updates/qinghuan-10.apk report the same package
        // name and signer, so the mismatched bytes are the only difference.
        shadowOf(gate.packageManager).getInternalMutablePackageInfo(gate.packageName).signingInfo = signer
        shadowOf(gate.packageManager).setPackageArchiveInfo(File(gate.cacheDir, "updates/qinghuan-10.apk").path,
            PackageInfo().apply { packageName = gate.packageName; longVersionCode = 10; versionName = "1.2.0"; signingInfo = signer })

        // The first download fails verification and leaves updates/ empty.
        gate.actionButton!!.performClick()
        assertTrue(AppHost.waitFor { gate.statusText?.text == "更新包的大小、摘要、包名或签名未通过校验" })
        assertTrue(gate.cacheDir.resolve("updates").listFiles().orEmpty().isEmpty())

        // Once the good package is served again, the next try verifies it.
        store.setUpdatePackage(good)
        gate.actionButton!!.performClick()
        // Verified: the install permission is asked for first.
        assertTrue(AppHost.waitFor { shadowOf(gate).peekNextStartedActivity() != null })
        // Before installing, the gate asks for unknown-sources access and keeps the verified file
        // as pendingFile, byte for byte the served package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(gate).nextStartedActivity.action)
        assertTrue(good.contentEquals(gate.pendingFile!!.readBytes()))
        // With installs allowed, cycling the lifecycle back to resume starts the installer with
        // the APK MIME type and a FileProvider Uri.
        shadowOf(gate.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().stop().restart().start().resume() // back from the system settings
        val install = shadowOf(gate).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.obdavio.qinghuan.fileprovider", install.data!!.authority)
    }

    /**
     * Every EditText in the window, in tree order.
     */
    private fun fields(activity: Activity) = allViews(activity.window.decorView).filterIsInstance<EditText>()

    /**
     * The view and all its descendants, parents before children.
     */
    private fun allViews(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())
}

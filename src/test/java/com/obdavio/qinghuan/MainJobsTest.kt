package com.obdavio.qinghuan

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.actions.SpeedMatchState
import app.auth.AuthSessionStore
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.match.SpeedMatchActivity
import com.obdavio.qinghuan.people.NearbyActivity
import com.obdavio.qinghuan.people.SearchActivity
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.settings.SafetySettingsActivity
import com.tencent.imsdk.v2.V2TIMManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import kotlin.random.Random

/**
 * The main screen of a signed-in user (tabs, unread badge, teenager gate,
 * heartbeat, IM sign-in, location prompt, anti-fraud notice), the home and encounter tabs, speed match,
 * search and nearby, against other users on the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    @After
    fun endApp() = AppHost.end()

    /**
     * A getter, so every use reads StandInServer.store at that moment.
     */
    private val store get() = StandInServer.store

    @After
    fun resetQuota() {
        // Two tests lower the daily encounter limit to 2 and 1; this puts it back to 10 for the
        // tests after them.
        store.encounterDailyLimit = 10
    }

    /**
     * Random.nextInt(1000, 9999) excludes the upper bound, so suffixes run from 1000 to 9998, for
     * example 招呼4821.
     */
    private fun name(prefix: String) = prefix + Random.nextInt(1000, 9999)
    /**
     * The !! fails the test if the store has no such user.
     */
    private fun nick(id: Long) = store.getUser(id)!!.nickname

    /** Another user on the server, featured with an album photo (what the encounter cards show). */
    private fun person(prefix: String, gender: String = "female", city: String = "上海"): Long =
        store.addUser(name(prefix), gender, city).also { store.setFeatured(it, true); store.addPhoto(it) }

    /** A new user's main screen with its start-up dialogs (location prompt, anti-fraud notice) closed. */
    private fun home(before: (Long) -> Unit = {}): Pair<Long, MainActivity> {
        val me = AppHost.signIn()
        // before runs with the new user's id ahead of AppHost.home, so seeded server state such as
        // messages, VIP, teenager mode or city exists when the main screen first loads.
        before(me)
        return me to AppHost.home()
    }

    /**
     * findViewsWithText matches by substring, so among the shown matches a TextView whose text
     * equals text exactly is preferred; otherwise the first partial or content-description match
     * is returned.
     */
    private fun find(root: View, text: String): View? = ArrayList<View>().also {
        root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }.filter { it.isShown }.let { views -> views.firstOrNull { (it as? TextView)?.text?.toString() == text } ?: views.firstOrNull() }

    /**
     * Of the dialogs still showing, the last one whose window holds text; null when none does.
     */
    private fun dialog(text: String): View? =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }.lastOrNull { find(it, text) != null }

    private fun shows(a: Activity, text: String) = AppHost.visibleText(a).any { it.contains(text) }

    private fun started(from: Activity, type: Class<*>): android.content.Intent {
        // Waits for any started activity first, since some screens start theirs asynchronously.
        assertTrue(AppHost.waitFor { shadowOf(from).peekNextStartedActivity() != null })
        // nextStartedActivity removes the intent it returns, so a second call sees the next one;
        // the class name must match type.
        return shadowOf(from).nextStartedActivity.also { assertEquals(type.name, it.component!!.className) }
    }

    /**
     * Writes a device location (city, province, coordinates) into preferences; commit writes
     * before returning, so the next screen reads it.
     */
    private fun setLocation(city: String) = AppHost.context.getSharedPreferences("qinghuan_standin_location", Context.MODE_PRIVATE)
        .edit().putString("city", city).putString("province", "某省").putString("lat", "31.3").putString("lng", "120.6").commit()

    @Test
    fun tabsSwitchAndEachShowsItsContentWithTheUnreadBadge() {
        val other = store.addUser(name("来信"))
        val post = name("一条动态")
        // Two messages and a post from another user exist before the main screen opens, so the
        // unread badge reads 2.
        val (me, main) = home { me -> store.sendMessageAs(other, me, "你好呀"); store.sendMessageAs(other, me, "在吗"); store.addPost(other, post) }
        val badge = main.findViewById<TextView>(R.id.navMessagesUnreadBadge)
        assertTrue(AppHost.waitFor { badge.isShown && badge.text.toString() == "2" })
        // Each tab id paired with a text that must show once the tab is selected; home comes last.
        val tabs = listOf(R.id.navEncounter to "下一位", R.id.navDynamic to post, R.id.navMessages to "在吗",
            R.id.navProfile to nick(me), R.id.navHome to "为你推荐")
        for ((tab, content) in tabs) {
            main.findViewById<View>(tab).performClick()
            // The clicked tab's own view reports itself selected.
            assertTrue(main.findViewById<View>(tab).isSelected)
            assertTrue(content, AppHost.waitFor { shows(main, content) })
        }
    }

    @Test
    fun teenagerModeOnTheServerGatesTheMainScreen() {
        val (_, main) = home { me -> store.editUser(me) { it.teenager = true } }
        // With teenager mode on at the server, the main screen starts SafetySettingsActivity in
        // TEENAGER mode, marked as an entry gate.
        val gate = started(main, SafetySettingsActivity::class.java)
        assertEquals("TEENAGER", gate.getStringExtra("mode"))
        assertTrue(gate.getBooleanExtra("entry_gate", false))
        // The main screen's root stays INVISIBLE behind the gate.
        assertEquals(View.INVISIBLE, main.binding.rootLayout.visibility)
        // The saved session also records teenager mode as enabled.
        assertTrue(AuthSessionStore(main).loadSession()!!.user!!.teenagerEnabled == true)
    }

    @Test
    fun theMainScreenBeatsOnlineAndSignsIntoTheImService() {
        // The user is marked offline before the main screen opens, so reading online later shows
        // the screen's heartbeat reached the server.
        val (me, _) = home { me -> store.setOnline(me, false) }
        assertTrue(AppHost.waitFor { store.getUser(me)!!.online })
        // The IM login user is the signed-in user's id as a string.
        assertTrue(AppHost.waitFor { V2TIMManager.getInstance().loginUser == me.toString() })
        assertEquals(V2TIMManager.V2TIM_STATUS_LOGINED, V2TIMManager.getInstance().loginStatus)
    }

    @Test
    fun allowingTheLocationPromptSendsTheDevicesCity() {
        // The device city is set before sign-in and before the main screen reads it.
        setLocation("杭州")
        val me = AppHost.signIn()
        val main = AppHost.mainScreen()
        assertTrue(AppHost.waitFor { dialog("开启位置权限") != null })
        find(dialog("开启位置权限")!!, "去开启")!!.performClick()
        // AppHost.allow grants the location request on the main screen after 去开启.
        AppHost.allow(main)
        assertTrue(AppHost.waitFor { store.getUser(me)!!.city == "杭州" })
        // The city reaches both the server's user and the saved session, and the prompt closes.
        assertTrue(AppHost.waitFor { AuthSessionStore(main).loadSession()!!.currentCity == "杭州" })
        assertNull(dialog("开启位置权限"))
    }

    @Test
    fun antiFraudNoticeShowsOnceADay() {
        AppHost.signIn()
        // Clearing these preferences makes the daily notice due again.
        AppHost.context.getSharedPreferences("qinghuan_daily_anti_fraud_v1", Context.MODE_PRIVATE).edit().clear().commit()
        AppHost.mainScreen()
        assertTrue(AppHost.waitFor { dialog("谨防诈骗") != null })
        // Closing with 关闭每日防诈提醒 dismisses the notice at once.
        find(dialog("谨防诈骗")!!, "关闭每日防诈提醒")!!.performClick()
        assertNull(dialog("谨防诈骗"))
        AppHost.mainScreen()
        // The result is ignored; this only gives a second main screen time to show the notice
        // before asserting it does not.
        AppHost.waitFor(1500) { dialog("谨防诈骗") != null }
        assertNull(dialog("谨防诈骗"))
    }

    @Test
    fun homeListsTheServersPeopleInTheAllAndFeaturedTabs() {
        // A male featured person and a female one (the default gender) for the all and featured
        // tabs.
        val god = person("男神", gender = "male")
        val girl = person("邻家")
        val (_, main) = home()
        assertTrue(AppHost.waitFor { shows(main, nick(god)) && shows(main, nick(girl)) })
        // Photos load for the cards on screen: the user scrolls to the card (other tests' people come first).
        fun card() = find(main.window.decorView, "${nick(god)}，")
        // Asks the card's parents to scroll it onto the screen immediately, so its photo loads.
        card()!!.let { it.requestRectangleOnScreen(android.graphics.Rect(0, 0, it.width, it.height), true) }
        // The photo view's tag ends with the person's avatar file name once the image is set.
        assertTrue(AppHost.waitFor { card()?.findViewById<View>(R.id.personImage)?.tag?.toString()?.endsWith("avatar_$god.png") == true })
        main.findViewById<View>(R.id.tabGoddess).performClick()
        // Under tabGoddess the list titled 人气男神 shows the male person but not the female one.
        assertTrue(AppHost.waitFor { shows(main, "人气男神") && shows(main, nick(god)) && !shows(main, nick(girl)) })
    }

    @Test
    fun greetingFromAHomeCardReachesTheOtherUserAndOpensTheChatAfterARestart() {
        val other = person("招呼")
        val (me, main) = home()
        // The greet button is found by its text or content description, which names the card's
        // person.
        assertTrue(AppHost.waitFor { find(main.window.decorView, "向${nick(other)}打招呼") != null })
        find(main.window.decorView, "向${nick(other)}打招呼")!!.performClick()
        assertTrue(AppHost.waitFor { store.hasGreeted(me, other) })
        // Greeting also stores a message from the user to the person.
        assertTrue(store.messagesBetween(me, other).any { it.from == me && it.to == other })
        // Once the greeting is sent, the card's button switches from 打招呼 to 私聊.
        assertTrue(AppHost.waitFor { find(main.window.decorView, "与${nick(other)}私聊") != null })
        // The app starts again: the card still knows the greeting, and its button opens the chat.
        val again = AppHost.home()
        // A fresh main screen still shows 私聊 for the person, so the greeting state comes from the
        // server.
        assertTrue(AppHost.waitFor { find(again.window.decorView, "与${nick(other)}私聊") != null })
        find(again.window.decorView, "与${nick(other)}私聊")!!.performClick()
        assertEquals(other.toString(), started(again, ChatActivity::class.java).getStringExtra("person_id"))
    }

    @Test
    fun greetingSomeoneWhoBlockedYouShowsTheRefusalAndKeepsTheButton() {
        val other = person("拉黑")
        val (me, main) = home()
        assertTrue(AppHost.waitFor { find(main.window.decorView, "向${nick(other)}打招呼") != null })
        // The block happens after the card is already showing the greet button.
        store.block(other, me)
        find(main.window.decorView, "向${nick(other)}打招呼")!!.performClick()
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.contains("对方已将你拉黑") == true })
        // A refused greeting leaves the greet button enabled, and the store records no greeting.
        assertTrue(find(main.window.decorView, "向${nick(other)}打招呼")!!.isEnabled)
        assertFalse(store.hasGreeted(me, other))
    }

    /**
     * Switches to the encounter tab and waits until quotaText shows.
     */
    private fun encounter(main: MainActivity, quotaText: String) {
        main.findViewById<View>(R.id.navEncounter).performClick()
        assertTrue(quotaText, AppHost.waitFor { shows(main, quotaText) })
    }

    @Test
    fun encounterCardsSwipeWithinTheDailyQuotaThenAskForVip() {
        // A limit of 2 with 3 people: the remaining count goes 2/2, 1/2, 0/2, and the third tap
        // shows the out-of-free-encounters dialog.
        store.encounterDailyLimit = 2
        repeat(3) { person("遇见") }
        val (me, main) = home()
        encounter(main, "今日剩余 2/2")
        val next = main.findViewById<View>(R.id.nextButton)
        next.performClick()
        assertTrue(AppHost.waitFor { shows(main, "今日剩余 1/2") })
        next.performClick()
        assertTrue(AppHost.waitFor { shows(main, "今日剩余 0/2") })
        next.performClick()
        assertTrue(AppHost.waitFor { dialog("今日免费遇见次数已用完") != null })
        // encounterUse is keyed by pairs whose first element is the user; summing the sizes of
        // their values counts this user's uses, 2 here.
        assertEquals(2, store.encounterUse.filterKeys { it.first == me }.values.sumOf { it.size })
        find(dialog("今日免费遇见次数已用完")!!, "查看 VIP")!!.performClick()
        // 查看 VIP switches the main screen to the profile tab.
        assertEquals(R.string.nav_profile, main.selectedNav)
    }

    @Test
    fun vipSwipesPastTheDailyLimit() {
        store.encounterDailyLimit = 1
        repeat(3) { person("会员遇见") }
        // A VIP user sees 不限次数 instead of a remaining count, even with the limit at 1.
        val (me, main) = home { me -> store.setVip(me, true) }
        encounter(main, "VIP 不限次数")
        repeat(2) {
            val shown = main.encounterController!!.currentPerson()
            main.findViewById<View>(R.id.nextButton).performClick()
            // Each tap must show a different person than before.
            assertTrue(AppHost.waitFor { main.encounterController!!.currentPerson() != shown })
        }
        // Uses are still counted past the limit of 1, yet no limit dialog appears.
        assertEquals(2, store.encounterUse.filterKeys { it.first == me }.values.sumOf { it.size })
        assertNull(dialog("今日免费遇见次数已用完"))
    }

    @Test
    fun encounterCardsGreetEachPersonThenOpenTheChatAndOpenTheProfileAndTheCallProfile() {
        repeat(3) { person("卡片") }
        val (me, main) = home()
        encounter(main, "今日剩余")
        val card = main.encounterController!!
        // Reads the shown person's id before tapping greet, so the returned id is the person
        // greeted.
        fun greet(): Long {
            val shown = card.currentPerson()!!.personId.toLong()
            main.findViewById<View>(R.id.greetButton).performClick()
            return shown
        }
        fun next() = card.currentPerson().let { shown ->
            main.findViewById<View>(R.id.nextButton).performClick()
            assertTrue(AppHost.waitFor { card.currentPerson() != shown })
        }
        // Step 1 greets the first card; step 2 first moves to the next card, so two different
        // people are greeted.
        for (step in 1..2) {
            if (step == 2) next()
            val shown = greet()
            assertTrue(AppHost.waitFor { store.hasGreeted(me, shown) && find(main.window.decorView, "与${nick(shown)}私聊") != null })
            assertTrue(store.messagesBetween(me, shown).any { it.from == me })
            // A second tap on the same card no longer greets; it opens the chat with the same
            // person.
            assertEquals(shown, greet())
            assertEquals(shown.toString(), started(main, ChatActivity::class.java).getStringExtra("person_id"))
        }
        val shown = card.currentPerson()!!.personId
        // Both the profile button and the voice action open the shown person's profile, and the
        // profile visit is recorded.
        for (action in listOf(R.id.profileButton, R.id.voiceAction)) {
            main.findViewById<View>(action).performClick()
            assertEquals(shown, started(main, UserProfileActivity::class.java).getStringExtra("person_id"))
        }
        assertTrue(store.visits.any { it.first == me && it.second.toString() == shown })
        next()
        val blocker = card.currentPerson()!!.personId.toLong()
        // The next person blocks the user before the greet, so the refusal toast shows and neither
        // a greeting nor a message is stored.
        store.block(blocker, me)
        greet()
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.contains("对方已将你拉黑") == true })
        assertFalse(store.hasGreeted(me, blocker) || store.messagesBetween(me, blocker).isNotEmpty())
    }

    @Test
    fun anEncounterCardButtonOpensTheProfileOnAFingersTap() {
        person("轻触")
        val (_, main) = home()
        encounter(main, "今日剩余")
        val shown = main.encounterController!!.currentPerson()!!.personId
        val button = main.findViewById<View>(R.id.profileButton)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A real down/up touch pair at the button's centre, rather than performClick, still
            // opens the profile.
            button.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, button.width / 2f, button.height / 2f, 0))
        }
        assertEquals(shown, started(main, UserProfileActivity::class.java).getStringExtra("person_id"))
    }

    private fun speedMatch(main: MainActivity): SpeedMatchActivity {
        // voiceMatch starts SpeedMatchActivity in VOICE mode, which AppHost then starts.
        main.findViewById<View>(R.id.voiceMatch).performClick()
        return AppHost.start(started(main, SpeedMatchActivity::class.java).also { assertEquals("VOICE", it.getStringExtra("mode")) })
            as SpeedMatchActivity
    }

    @Test
    fun speedMatchFindsAnOnlineUserRematchesAndCancels() {
        person("速配")
        val (_, main) = home()
        main.findViewById<View>(R.id.videoMatch).performClick()
        // videoMatch starts the same screen in VIDEO mode; that intent is only checked, not
        // started.
        assertEquals("VIDEO", started(main, SpeedMatchActivity::class.java).getStringExtra("mode"))
        val match = speedMatch(main)
        assertTrue(AppHost.waitFor { match.phase == SpeedMatchState.MATCHED })
        val first = match.matchedPerson!!
        assertTrue(shows(match, "认识一下 ${first.displayName}"))
        // Taking the first match offline makes the rematch pick a different person who is online.
        store.setOnline(first.personId.toLong(), false)
        match.findViewById<View>(R.id.rematchButton).performClick()
        assertTrue(AppHost.waitFor { match.phase == SpeedMatchState.MATCHED })
        assertTrue(match.matchedPerson!!.personId != first.personId && store.getUser(match.matchedPerson!!.personId.toLong())!!.online)
        match.findViewById<View>(R.id.cancelButton).performClick()
        // Cancel finishes the match screen.
        assertTrue(match.isFinishing)
    }

    @Test
    fun speedMatchWithNobodyOnlineFailsWithTheServersMessageAndRetries() {
        val (me, main) = home()
        val online = store.users.values.filter { it.online && it.id != me }.map { it.id }
        // Every other online user goes offline, so matching fails with the server's message.
        online.forEach { store.setOnline(it, false) }
        val match = speedMatch(main)
        assertTrue(AppHost.waitFor { match.phase == SpeedMatchState.FAILED })
        assertTrue(shows(match, "暂时没有匹配到在线的人"))
        val back = person("回来")
        val retry = match.findViewById<TextView>(R.id.cancelButton)
        // After a failure the cancel button reads 重新匹配 and retries instead of closing.
        assertEquals("重新匹配", retry.text.toString())
        retry.performClick()
        assertTrue(AppHost.waitFor { match.phase == SpeedMatchState.MATCHED })
        // The only person added after the failure is the one matched on retry.
        assertEquals(back.toString(), match.matchedPerson!!.personId)
        // The users set offline above go back online.
        online.forEach { store.setOnline(it, true) }
    }

    @Test
    fun speedMatchOpensTheMatchsProfileAndConfirmsAPaidCall() {
        person("报价")
        val (me, main) = home()
        val match = speedMatch(main)
        assertTrue(AppHost.waitFor { match.phase == SpeedMatchState.MATCHED })
        val person = match.matchedPerson!!
        match.findViewById<View>(R.id.startCallButton).performClick()
        // The confirmation dialog is found by the price text, built from the matched user's
        // voiceCharge followed by 金币/分钟.
        val price = "${store.getUser(person.personId.toLong())!!.voiceCharge}金币/分钟"
        find(dialog(price)!!, "发起通话")!!.performClick()
        // Confirming starts a VOICE call to the matched person.
        val call = started(match, CallActivity::class.java)
        assertEquals(person.personId, call.getStringExtra("person_id"))
        assertEquals("VOICE", call.getStringExtra("mode"))
        match.findViewById<View>(R.id.profileButton).performClick()
        val profile = AppHost.start(started(match, UserProfileActivity::class.java))
        // Opening the match's profile records a visit, and the profile shows the display name.
        assertTrue(AppHost.waitFor { store.visits.any { it.first == me && it.second.toString() == person.personId } })
        assertTrue(AppHost.waitFor { shows(profile, person.displayName) })
    }

    @Test
    fun searchFindsAUserByNameKeepsTheQueryUntilClearedAndShowsTheEmptyStateForNobody() {
        val target = store.addUser(name("搜索"))
        val (_, main) = home()
        main.findViewById<View>(R.id.searchButton).performClick()
        val search = AppHost.start(started(main, SearchActivity::class.java)) as SearchActivity
        val input = search.findViewById<EditText>(R.id.searchInput)
        // Setting the text starts the search without a submit.
        input.setText(nick(target))
        assertTrue(AppHost.waitFor { find(search.window.decorView, "${nick(target)}，") != null })
        find(search.window.decorView, "${nick(target)}，")!!.performClick()
        assertEquals(target.toString(), started(search, UserProfileActivity::class.java).getStringExtra("person_id"))
        // A fresh random name matches nobody, so the empty state shows.
        input.setText(name("无人叫"))
        assertTrue(AppHost.waitFor { shows(search, "暂无搜索结果") })
        input.setText("")
        // An empty query shows the earlier search as a 再次搜索 entry until clearRecent removes it.
        assertTrue(AppHost.waitFor { find(search.window.decorView, "再次搜索${nick(target)}") != null })
        search.findViewById<View>(R.id.clearRecent).performClick()
        assertNull(find(search.window.decorView, "再次搜索${nick(target)}"))
    }

    @Test
    fun nearbyListsThePeopleInTheDevicesCity() {
        val near = store.addUser(name("附近"), city = "苏州")
        val far = store.addUser(name("远方"), city = "上海")
        setLocation("苏州")
        // The user's server city matches the device city set above.
        val (_, main) = home { me -> store.setCity(me, "苏州") }
        main.findViewById<View>(R.id.tabNearby).performClick()
        val nearby = AppHost.start(started(main, NearbyActivity::class.java))
        // Before location permission is granted, the nearby screen shows a prompt instead of
        // people.
        assertTrue(shows(nearby, "开启位置权限后"))
        find(nearby.window.decorView, "开启位置")!!.performClick()
        // 继续 in the permission dialog leads to AppHost.allow granting the request.
        find(dialog("需要位置权限")!!, "继续")!!.performClick()
        AppHost.allow(nearby)
        assertTrue(AppHost.waitFor { shows(nearby, nick(near)) })
        // Only the person in the device's city is listed.
        assertFalse(shows(nearby, nick(far)))
        (find(nearby.window.decorView, nick(near))!!.parent.parent as View).performClick()
        // Tapping the listed person's row opens that person's profile.
        assertEquals(near.toString(), started(nearby, UserProfileActivity::class.java).getStringExtra("person_id"))
    }
}

package com.obdavio.qinghuan

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import app.call2.CallRecoveryStore
import app.call2.CallState
import app.call2.RealtimeSyncLifecycle
import app.settings.SocialSettingsStore
import com.obdavio.qinghuan.assets.WalletActivity
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.call.CallForegroundService
import com.obdavio.qinghuan.call.CallHistoryActivity
import com.obdavio.qinghuan.call.WarmIncomingCallGateActivity
import com.obdavio.qinghuan.gift.GiftStoreActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.settings.BeautySettingsActivity
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/**
 * Voice and video calls from the main screen against the stand-in server
 * (a second user there accepts or rejects), the call's foreground service, gifts and recharge during
 * a call, call history, recovery of a call left open when the app was killed, the incoming-call gate
 * and the beauty screen over the TRTC and FaceUnity stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    @After
    fun endApp() = AppHost.end()

    private val store get() = StandInServer.store

    private fun click(activity: Activity, text: String) {
        val view = AppHost.viewWithText(AppHost.frontView(activity), text)
        assertNotNull("no \"$text\" in ${AppHost.visibleText(activity)}", view)
        // The label's clickable row or cell, as a tap on the label reaches it.
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    /** The main screen of a signed-in user, the location prompt declined; calls may use the microphone and camera. */
    private fun main(): MainActivity {
        val main = AppHost.home()
        shadowOf(main.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        return main
    }

    private fun status(call: CallActivity) = call.binding.statusText.text.toString()

    /** [screen] leaves the front: the system pauses it as another screen covers it. */
    private fun pause(screen: Activity) = ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen)

    /** The call screen as the call choice starts it, in front of [from]. */
    private fun placeCall(from: Activity, peer: Long, mode: String = "VOICE"): CallActivity {
        pause(from)
        return AppHost.start(Intent(from, CallActivity::class.java).putExtra("person_id", peer.toString()).putExtra("mode", mode)) as CallActivity
    }

    /** The service the call asked for, started as the system would. */
    private fun startRequestedService(from: Activity): ServiceController<CallForegroundService> {
        assertTrue(AppHost.waitFor { shadowOf(from.application).peekNextStartedService() != null })
        val intent = shadowOf(from.application).nextStartedService
        return Robolectric.buildService(CallForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    /** The peer accepts on the server, the service holds the call, the peer's audio arrives in the TRTC room. */
    private fun connect(call: CallActivity, me: Long, peer: Long): Pair<String, ServiceController<CallForegroundService>> {
        assertTrue(AppHost.waitFor { store.callsOf(me).any { !it.ended } })
        val room = store.callsOf(me).last().roomId
        store.acceptCallAs(peer, room)
        val service = startRequestedService(call)
        val cloud = TRTCCloud.sharedInstance(call)
        assertTrue(AppHost.waitFor { cloud.currentRoom?.strRoomId == room })
        cloud.emit { it.onUserAudioAvailable(peer.toString(), true) }
        assertTrue(AppHost.waitFor { call.callState == CallState.CONNECTED && store.call(room)!!.state == "connected" })
        return room to service
    }

    @Test
    fun voiceCallIsAcceptedConnectsRunsAndHangsUpIntoTheHistory() {
        val me = AppHost.signIn("阿青", "male")
        store.setCoins(me, 100.0)
        val peer = store.addUser("小雨")
        // Nothing allowed yet: the call asks for the microphone on the phone's permission screen.
        val main = AppHost.home()
        val call = placeCall(main, peer)
        AppHost.allow(call)
        assertTrue(AppHost.waitFor { status(call).startsWith("通话正在拨出中") })
        val (room, service) = connect(call, me, peer)

        // The foreground service holds the call with its ongoing notification, which leads back to the call.
        val notification = shadowOf(service.get()).lastForegroundNotification!!
        assertEquals("语音通话正在进行", notification.extras.getString("android.title"))
        assertEquals(CallActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(AppHost.waitFor { status(call) == "语音通话 · 00:01" })
        assertEquals(70.0, store.balance(me), 0.0)

        click(call, "挂断")
        assertTrue(AppHost.waitFor { status(call).startsWith("通话已结束 · 00:0") && status(call).endsWith(" · 1 分钟") })
        assertEquals("finished", store.call(room)!!.state)
        assertEquals(CallForegroundService::class.java.name, shadowOf(main.application).nextStoppedService.component!!.className)

        // Messages tab → call history: the call with its duration and charge.
        main.findViewById<View>(R.id.navMessages).performClick()
        click(main, "通话记录")
        val history = AppHost.follow(main) as CallHistoryActivity
        assertTrue(AppHost.waitFor { AppHost.visibleText(history).any { it.startsWith("小雨\n呼出语音 · 时长 00:0") && it.contains(" · 花费 30 金币\n") } })
    }

    @Test
    fun historyRedialShowsThePricesAndAVideoCallThePeerRejectsEndsWithTheCodesMessage() {
        val me = AppHost.signIn("阿青", "male")
        store.setCoins(me, 100.0)
        // A caller the recommendations don't show, so the history row is the only place the app knows them from.
        val peer = store.addUser("小雨")
        store.editUser(peer) { it.voiceCharge = 12; it.videoCharge = 25; it.profileSetup = false; it.coins = 50.0 }
        store.rejectCallAs(me, store.callAs(peer, me))
        val main = main()
        main.findViewById<View>(R.id.navMessages).performClick()
        click(main, "通话记录")
        val history = AppHost.follow(main)!!
        assertTrue(AppHost.waitFor { AppHost.visibleText(history).any { it.startsWith("小雨\n呼入语音 · 已拒绝") } })

        click(history, "回拨")
        val choice = AppHost.follow(history)!!
        assertTrue(AppHost.waitFor { AppHost.visibleText(choice).containsAll(listOf("25 金币/分钟", "12 金币/分钟")) })
        choice.findViewById<View>(R.id.videoChoice).performClick()
        val call = AppHost.follow(choice) as CallActivity
        assertTrue(AppHost.waitFor { store.callsOf(me).count { it.mode == "video" } == 1 })
        val room = store.callsOf(me).last().roomId
        store.rejectCallAs(peer, room)
        assertTrue(AppHost.waitFor { status(call) == "对方已拒绝" })
        assertEquals("rejected", store.call(room)!!.state)
        assertEquals(100.0, store.balance(me), 0.0)
    }

    @Test
    fun giftsAndRechargeDuringACall() {
        val me = AppHost.signIn("阿青", "male")
        store.setCoins(me, 100.0)
        val peer = store.addUser("小雨")
        store.setFeatured(peer, true) // on top of the recommendations, so the app knows the person
        val main = main()
        val call = placeCall(main, peer)
        connect(call, me, peer)
        click(call, "礼物")
        val gifts = AppHost.follow(call) as GiftStoreActivity
        assertTrue(AppHost.waitFor { gifts.gifts.isNotEmpty() && AppHost.viewWithText(gifts.window.decorView, gifts.gifts[0].name) != null })
        click(gifts, gifts.gifts[0].name)
        click(gifts, "赠送")
        assertTrue(AppHost.waitFor { store.messagesBetween(me, peer).any { it.gift?.title == gifts.gifts[0].name } })
        assertEquals(70.0 - gifts.gifts[0].price, store.balance(me), 0.0)
        click(gifts, "充值")
        assertEquals(WalletActivity::class.java.name, shadowOf(gifts).nextStartedActivity.component!!.className)
    }

    /** A connected call whose app the user swiped away; returns its room. */
    private fun callLeftOpenWhenTheAppWasKilled(me: Long, peer: Long): String {
        val main = main()
        val call = placeCall(main, peer)
        val (room, service) = connect(call, me, peer)
        service.get().onTaskRemoved(null)
        service.destroy()
        // The service says the call screen was closed.
        val notices = shadowOf(main.getSystemService(NotificationManager::class.java))
        assertEquals("通话画面已关闭", notices.getNotification(4202).extras.getString("android.title"))
        return room
    }

    @Test
    fun aCallLeftOpenWhenTheAppWasKilledIsRecoveredOnTheNextStart() {
        val me = AppHost.signIn("阿青", "male")
        store.setCoins(me, 100.0)
        val peer = store.addUser("小雨")
        store.setFeatured(peer, true)
        val room = callLeftOpenWhenTheAppWasKilled(me, peer)

        val main = AppHost.mainScreen()
        assertTrue(AppHost.waitFor { AppHost.viewWithText(AppHost.frontView(main), "恢复未结束通话？") != null })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.callReturnBar).visibility)
        assertEquals("与 小雨 的语音通话尚未结束", main.findViewById<TextView>(R.id.callReturnStatus).text.toString())
        click(main, "继续通话")
        assertTrue(AppHost.waitFor { shadowOf(main).peekNextStartedActivity() != null })
        val call = AppHost.follow(main) as CallActivity
        assertEquals(room, call.intent.getStringExtra("realtime_room_id"))
        assertTrue(call.intent.getBooleanExtra("recovered_realtime", false))
        // The recovered call joins again: its service is asked for, the server call runs on.
        assertTrue(AppHost.waitFor { status(call) == "语音通话 · 正在连接" })
        assertTrue(AppHost.waitFor { shadowOf(main.application).peekNextStartedService() != null })
        assertEquals(room, shadowOf(main.application).nextStartedService.getStringExtra("room_id"))
        assertEquals("connected", store.call(room)!!.state)
    }

    @Test
    fun aCallThePeerEndedWhileTheAppWasKilledLeavesNothingToRecover() {
        val me = AppHost.signIn("阿青", "male")
        store.setCoins(me, 100.0)
        val peer = store.addUser("小雨")
        val room = callLeftOpenWhenTheAppWasKilled(me, peer)
        store.finishCallAs(peer, room)

        val main = AppHost.mainScreen()
        // The start looks the kept call up, finds it ended and drops it: no bar, no recovery dialog.
        assertTrue(AppHost.waitFor { CallRecoveryStore(main).loadDescriptor(me) == null })
        assertEquals(View.GONE, main.findViewById<View>(R.id.callReturnBar).visibility)
        assertEquals(null, AppHost.viewWithText(AppHost.frontView(main), "恢复未结束通话？"))
    }

    /** The signed-in user's main screen, nothing allowed yet, while a second user's voice call rings for them: screen, peer, room. */
    private fun ringingForMe(): Triple<MainActivity, Long, String> {
        val me = AppHost.signIn("阿青", "male")
        val peer = store.addUser("小雨")
        store.setCoins(peer, 100.0)
        return Triple(AppHost.home(), peer, store.callAs(peer, me))
    }

    @Test
    fun warmIncomingGateDropsAnIncomingCallItCannotVerify() {
        val (main, _, room) = ringingForMe()
        fun gate(generation: String) = AppHost.start(
            Intent(main, WarmIncomingCallGateActivity::class.java).putExtra("warm_incoming_room_id", room)
                .putExtra("warm_incoming_action", "open").putExtra("warm_incoming_gate_generation", generation),
        )
        // A malformed gate generation: the screen closes without looking at the call.
        val malformed = gate("bad generation!")
        assertTrue(malformed.isFinishing)
        assertEquals(emptyList<String>(), AppHost.visibleText(malformed))

        val checking = gate("gen-1")
        assertEquals(listOf("正在安全核对清欢来电…"), AppHost.visibleText(checking))
        assertEquals("暂时无法核对来电，请稍后从清欢重试", ShadowToast.getTextOfLatestToast())
        assertTrue(checking.isFinishing)
        assertTrue(room !in RealtimeSyncLifecycle.retainedRoomIds)
        assertEquals(null, shadowOf(checking).nextStartedActivity)
        assertEquals("ringing", store.call(room)!!.state)
    }

    @Test
    fun beautySlidersSaveAndTheRefusedLicenceLeavesEffectsOff() {
        AppHost.signIn()
        val beauty = AppHost.start(Intent(AppHost.home(), BeautySettingsActivity::class.java)) as BeautySettingsActivity
        // The preview needs the camera: the page explains, then asks on the phone's permission screen.
        click(beauty, "继续")
        AppHost.allow(beauty)
        val cloud = TRTCCloud.sharedInstance(beauty)
        assertNotNull(cloud.localPreview)
        // FaceUnity refuses the licence: frames go through the beauty hook untouched.
        val source = TRTCCloudDef.TRTCVideoFrame().apply { texture = TRTCCloudDef.TRTCTexture().apply { textureId = 7 }; width = 720; height = 1280 }
        val out = TRTCCloudDef.TRTCVideoFrame()
        cloud.videoFrameListener.onProcessVideoFrame(source, out)
        assertEquals(7, out.texture.textureId)

        click(beauty, "美白")
        val slider = generateSequence(listOf<View>(beauty.window.decorView)) { level -> level.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<SeekBar>().single()
        slider.progress = 6
        shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 6, true)
        click(beauty, "保存")
        assertEquals("美颜参数已保存", ShadowToast.getTextOfLatestToast())
        assertTrue(beauty.isFinishing)
        assertEquals(6, SocialSettingsStore(beauty).getBeautyValue("美白"))
    }

    @Test
    fun aRingingCallOfferedOnTheMainScreenOpensAtOnceOnContinue() {
        val (main, _, room) = ringingForMe()
        assertTrue(AppHost.waitFor { AppHost.viewWithText(AppHost.frontView(main), "继续通话") != null })
        click(main, "继续通话")
        assertTrue(AppHost.waitFor(1_500) { shadowOf(main).peekNextStartedActivity() != null })
        val call = AppHost.follow(main) as CallActivity
        assertEquals(room, call.intent.getStringExtra("realtime_room_id"))
        assertTrue(AppHost.waitFor { status(call) == "语音通话 · 邀请你通话" })
    }

    @Test
    fun anIncomingCallIsOfferedOpensByItselfIsAnsweredAndEndsWhenThePeerHangsUp() {
        val (main, peer, room) = ringingForMe()
        // The main screen in front offers the ringing call; it is left for later.
        assertTrue(AppHost.waitFor { AppHost.viewWithText(AppHost.frontView(main), "检测到仍在响铃的来电。继续前会再次向清欢平台核对房间状态。") != null })
        click(main, "稍后处理")
        // Another screen comes in front of the main screen: the app opens the incoming call screen by itself.
        main.findViewById<View>(R.id.navMessages).performClick()
        click(main, "通话记录")
        val history = AppHost.follow(main)!!
        pause(main)
        assertTrue(AppHost.waitFor { shadowOf(history).peekNextStartedActivity() != null })
        val call = AppHost.follow(history) as CallActivity
        assertEquals(room, call.intent.getStringExtra("realtime_room_id"))
        assertTrue(AppHost.waitFor { status(call) == "语音通话 · 邀请你通话" })
        click(call, "接听")
        AppHost.allow(call)
        assertTrue(AppHost.waitFor { store.call(room)!!.state == "accepted" })
        assertEquals(room, startRequestedService(call).get().roomId)
        assertTrue(AppHost.waitFor { TRTCCloud.sharedInstance(call).currentRoom?.strRoomId == room })
        store.finishCallAs(peer, room)
        assertTrue(AppHost.waitFor { status(call).startsWith("通话已结束") })
        assertEquals(CallState.ENDED, call.callState)
    }

    @Test
    fun aCallWithoutEnoughCoinsIsRefusedAndOffersRecharge() {
        val me = AppHost.signIn("阿青", "male")
        store.setCoins(me, 10.0)
        val peer = store.addUser("小雨")
        val call = placeCall(main(), peer)
        assertTrue(AppHost.waitFor { AppHost.viewWithText(AppHost.frontView(call), "金币不足，请先充值") != null })
        assertTrue(store.callsOf(me).isEmpty())
        click(call, "去充值")
        assertEquals(WalletActivity::class.java.name, shadowOf(call).nextStartedActivity.component!!.className)
        assertTrue(call.isFinishing)
    }
}

/*
 * Exercises the money screens end to end through AppHost under Robolectric. The server's shared
 * store is seeded before each flow and read back afterwards to check orders, balances, coin logs,
 * revenue and withdrawals. Most tests start from profileTab, which signs in, sets the coin balance
 * and opens the Profile tab, then move screen by screen with AppHost.follow. The UI is driven
 * through tap, which finds a label's text and clicks its nearest clickable ancestor. Asynchronous
 * work is awaited with AppHost.waitFor on visible text or on a started intent, and several direct
 * writes to the store's collections are made under synchronized(store).
 */
package com.obdavio.qinghuan

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import app.feed.HomePerson
import app.util3.AppUtils2
import com.obdavio.qinghuan.assets.AlipayBindActivity
import com.obdavio.qinghuan.assets.CheckinActivity
import com.obdavio.qinghuan.assets.CoinDetailActivity
import com.obdavio.qinghuan.assets.MembershipActivity
import com.obdavio.qinghuan.assets.RechargeWarningActivity
import com.obdavio.qinghuan.assets.RevenueActivity
import com.obdavio.qinghuan.assets.WalletActivity
import com.obdavio.qinghuan.gift.GiftStoreActivity
import com.obdavio.qinghuan.invite.InvitationActivity
import com.obdavio.qinghuan.invite.InvitationPosterActivity
import com.obdavio.qinghuan.invite.InviteBindActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.profile.VerificationActivity
import com.obdavio.qinghuan.wxapi.WXPayEntryActivity
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.config.SelectorProviders
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.CoinLog
import standin.Order
import standin.StandInServer
import java.io.File

/** Wallet, gifts, check-in, invitations, membership and revenue. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    @After
    fun endApp() = AppHost.end()

    /**
     * A getter, so each use reads the server's current store rather than one captured when the
     * test object was made.
     */
    private val store get() = StandInServer.store

    /** A signed-in user with [coins] on the server, on the main screen's Profile tab. */
    private fun profileTab(coins: Double = 0.0, gender: String = "female"): Pair<Long, MainActivity> {
        // signIn returns the new user's id, which callers use to key store lookups; the balance is
        // set afterwards, so it overwrites whatever sign-in left.
        val id = AppHost.signIn(gender = gender)
        store.setCoins(id, coins)
        val main = AppHost.home()
        main.findViewById<View>(R.id.navProfile).performClick()
        return id to main
    }

    /** Every shown view under [root], depth first. */
    private fun shown(root: View): List<View> = if (root.visibility != View.VISIBLE) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the clickable view around the first shown text [text] (a button, a card or a cell). */
    private fun tap(activity: Activity, text: String) {
        // Only visible views whose whole text equals the label count, and shown stops at any
        // non-VISIBLE ancestor, so a copy inside a hidden tab is skipped.
        val found = shown(AppHost.frontView(activity)).filter { it is TextView && it.text.toString() == text }
        // On no match, the error lists the screen's visible text to show what was there instead.
        var v: View? = found.firstOrNull() ?: error("no \"$text\" in ${AppHost.visibleText(activity)}")
        // Walks up the parents from the label until one is clickable, so tapping a label inside a
        // card clicks the card; if none is clickable, v ends null and the !! below throws.
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
    }

    /** The pay result WeChat sends to the app's pay entry screen, in the SDK's message format. */
    private fun weChatPayAnswer(code: Int): Intent {
        val content = "weixin://sendresp?appid=wxstandin"
        // Only errCode varies between calls; prepayId and the message extras around it are fixed.
        val bundle = Bundle().also { PayResp().apply { errCode = code; prepayId = "wxQH1" }.toBundle(it) }
        return Intent(AppHost.context, WXPayEntryActivity::class.java).putExtras(bundle)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"))
    }

    @Test
    fun walletShowsBalanceAndPlansAndARechargeStaysUnpaid() {
        // A balance of 88 differs from every plan figure asserted below, so finding "88" proves
        // the balance itself was shown.
        val (me, main) = profileTab(coins = 88.0)
        main.findViewById<View>(R.id.walletCard).performClick()
        val wallet = AppHost.follow(main) as WalletActivity
        assertTrue(AppHost.waitFor { AppHost.visibleText(wallet).contains("立即充值") })
        val shown = AppHost.visibleText(wallet)
        // These are plan coin counts with their prices, e.g. 60 coins for ¥ 6.0 and 310 for ¥
        // 30.0.
        assertTrue(shown.containsAll(listOf("88", "60", "¥ 6.0", "310", "¥ 30.0", "2180")))

        // Alipay, the first channel, answers unpaid: the answer shows and the order stays unpaid.
        tap(wallet, "310"); tap(wallet, "立即充值")
        // Waits for both the failure title and its message, since the order is read from the store
        // only after the answer has arrived.
        assertTrue(AppHost.waitFor { AppHost.visibleText(wallet).containsAll(listOf("支付失败", "支付宝支付服务不可用，订单未支付")) })
        // Dismissed so that later taps, which search the front view, reach the wallet rather than
        // this dialog.
        ShadowDialog.getLatestDialog().dismiss()
        // single() fails if the tap made more than one order, for example through a double submit.
        val order = store.ordersOf(me).single()
        // r30 is the plan id behind the 310-coin card tapped above.
        assertEquals(listOf("r30", "alipay", "unpaid"), listOf(order.planId, order.provider, order.status))

        // Another channel drops that order: WeChat pay gets its own, and is not there to take its pay parameters.
        tap(wallet, "○ 微信支付"); tap(wallet, "立即充值")
        assertTrue(AppHost.waitFor { AppHost.visibleText(wallet).contains("无法调起微信支付，请确认已安装微信") })
        ShadowDialog.getLatestDialog().dismiss()
        // The app id that came with the WeChat order is recorded here even though WeChat never
        // opened.
        val wechat = AppHost.context.getSharedPreferences("qh_wechat_pay_runtime", 0)
        assertEquals("wxstandin", wechat.getString("last_public_app_id", null))
        // The WeChat order is a new row; the earlier Alipay order stays in the store, still
        // unpaid, rather than being moved to the new channel.
        assertEquals(listOf("alipay" to "unpaid", "wechat" to "unpaid"), store.ordersOf(me).map { it.provider to it.status })
        // No money moves on unpaid orders: the balance stays 88 and the coin log is empty.
        assertEquals(88.0, store.balance(me), 0.0)
        assertTrue(AppHost.visibleText(wallet).containsAll(listOf("88", "立即充值")))
        assertTrue(store.coinLog(me).isEmpty())
        assertEquals(null, AppUtils2.networkConfig)

        // WeChat's answer reaching the pay entry screen finds no payment waiting: nothing is credited.
        val entry = AppHost.start(weChatPayAnswer(BaseResp.ErrCode.ERR_OK))
        // The entry screen finishes as soon as it has handled the answer.
        assertTrue(entry.isFinishing)
        assertTrue(ShadowLog.getLogs().any { it.msg == "handleIntent, cmd = 5" }) // the SDK took it as a pay answer
        assertEquals(listOf("unpaid", 88.0), listOf(store.ordersOf(me).last().status, store.balance(me)))

        // The same plan and channel again pays the same order rather than making another.
        tap(wallet, "立即充值")
        // A dialog shows again, yet the order count stays at 2, because the unpaid WeChat order is
        // reused.
        assertTrue(AppHost.waitFor { ShadowDialog.getLatestDialog().isShowing })
        assertEquals(2, store.ordersOf(me).size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pastRechargesGateTheNextOneAndTheWarningReviewTakesIdDocuments() {
        val (me, main) = profileTab(coins = 10.0)
        // Earlier recharges of 600 yuan, marked paid by the test (the pay stand-ins never pay).
        synchronized(store) { store.orders["QHpast"] = Order("QHpast", me, "r198", "alipay", 600.0, 2180, "past", 0).apply { status = "paid" } }
        main.findViewById<View>(R.id.walletCard).performClick()
        val wallet = AppHost.follow(main) as WalletActivity
        assertTrue(AppHost.waitFor { AppHost.visibleText(wallet).contains("立即充值") })
        // Because of that paid history, the 60 plan leads to the risk notice instead of to an
        // order.
        tap(wallet, "60"); tap(wallet, "立即充值")
        assertTrue(AppHost.waitFor { AppHost.visibleText(wallet).contains("重要消费风险告知与自愿消费确认") })
        // Read to the end, tick and confirm: the server confirms the notice, the review screen opens with its id.
        shown(AppHost.frontView(wallet)).filterIsInstance<ScrollView>().single().let { it.scrollTo(0, it.getChildAt(0).height) }
        tap(wallet, "我已清楚知晓并自愿消费")
        tap(wallet, "知晓并确认")
        assertTrue(AppHost.waitFor { shadowOf(wallet).peekNextStartedActivity() != null })
        val review = AppHost.follow(wallet) as RechargeWarningActivity
        // The review screen must carry the confirmation id the server stored for this user.
        assertEquals(store.rechargeWarning[me]!!["confirmation_id"], review.confirmationId)
        // Still one order, so confirming the notice made none.
        assertEquals(1, store.ordersOf(me).size)
        assertTrue(AppHost.waitFor { AppHost.visibleText(review).contains("提交后台审核") })
        // Reads bundled drawables through android.resource URIs to get real image bytes; two
        // different drawables make the front and back uploads distinguishable later.
        fun image(name: String) = review.contentResolver.openInputStream(Uri.parse("android.resource://${review.packageName}/drawable/$name"))!!
        // The front from the camera: nothing allowed yet, the app explains, the phone asks, the camera writes the photo.
        tap(review, "拍照")
        tap(review, "继续")
        AppHost.allow(review)
        // The capture intent is started only once the permission is granted, so the test waits for
        // it.
        assertTrue(AppHost.waitFor { shadowOf(review).peekNextStartedActivity()?.action == MediaStore.ACTION_IMAGE_CAPTURE })
        val capture = shadowOf(review).nextStartedActivity
        // Acts as the camera: copies an image into the EXTRA_OUTPUT URI the app supplied, then
        // returns RESULT_OK with no data.
        image("call_choice_icon_voice").use { input -> review.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { input.copyTo(it) } }
        shadowOf(review).receiveResult(capture, Activity.RESULT_OK, null)
        // The back from the album: the picker hands back the photo the user picked (a file path).
        tap(review, "从相册上传")
        // The album button opens the picture selector library's screen; its result is delivered
        // below through the library's callback, not as an activity result.
        assertTrue(shadowOf(review).nextStartedActivity.component!!.className.endsWith("PictureSelectorSupporterActivity"))
        val photo = File(review.cacheDir, "back.png")
        image("call_choice_icon_video").use { input -> photo.outputStream().use { input.copyTo(it) } }
        // Calls the selector's registered result listener directly with one LocalMedia whose path
        // is the cached file.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(LocalMedia().apply { path = photo.absolutePath }))
        tap(review, "提交后台审核")
        assertTrue(AppHost.waitFor { AppHost.visibleText(review).contains("充值预警审核中") })
        val warning = store.rechargeWarning[me]!!
        assertEquals("pending", warning["status"])
        // The two documents must differ, since different images were uploaded.
        assertTrue(warning["doc_front"] != warning["doc_back"])

        // Pending review: the wallet's next recharge leads to the review screen, no order.
        while (shadowOf(wallet).nextStartedActivity != null) Unit
        tap(wallet, "立即充值")
        assertTrue(AppHost.waitFor { shadowOf(wallet).peekNextStartedActivity() != null })
        assertEquals(RechargeWarningActivity::class.java.name, shadowOf(wallet).nextStartedActivity.component!!.className)
        // Still a single order, because a pending review makes no new one.
        assertEquals(1, store.ordersOf(me).size)
    }

    @Test
    fun coinDetailFromTheWalletPagesTheCoinLog() {
        val (me, main) = profileTab()
        // Adds 25 check-in credits of 2 coins each under the store lock, labelled 0 to 24 in that
        // order.
        synchronized(store) { repeat(25) { store.addCoins(store.getUser(me)!!, 2.0, "签到奖励 $it", "签到") } }
        main.findViewById<View>(R.id.walletCard).performClick()
        val wallet = AppHost.follow(main)!!
        tap(wallet, "明细")
        val detail = AppHost.follow(wallet) as CoinDetailActivity
        assertTrue(AppHost.waitFor { AppHost.visibleText(detail).contains("加载更多") })
        val firstPage = AppHost.visibleText(detail)
        // The list is newest first: entry 24 is on the first page and entry 4 is not, so that page
        // holds at most 20 of the 25 rows.
        assertTrue(firstPage.contains("签到奖励 24") && !firstPage.contains("签到奖励 4"))
        tap(detail, "加载更多")
        assertTrue(AppHost.waitFor { AppHost.visibleText(detail).contains("签到奖励 0") })
        // After one more page all 25 rows show, and with nothing left the button disappears.
        assertEquals(25, AppHost.visibleText(detail).count { it.startsWith("签到奖励") })
        assertTrue(!AppHost.visibleText(detail).contains("加载更多"))
    }

    private fun giftStore(to: Long): GiftStoreActivity {
        val person = HomePerson(to.toString(), "小雨", 22, "上海", bio = "", online = true, featured = false, imageUrl = "")
        // The target person travels as the target_person extra, carrying the server user id as a
        // string.
        val intent = Intent(AppHost.context, GiftStoreActivity::class.java).putExtra("target_person", person)
        val gifts = AppHost.start(intent) as GiftStoreActivity
        // Waits for the catalog to load, then idles so the grid is laid out before taps look for
        // labels.
        assertTrue(AppHost.waitFor { gifts.gifts.isNotEmpty() })
        AppHost.idle(100)
        return gifts
    }

    private fun send(gifts: GiftStoreActivity, name: String) {
        tap(gifts, name)
        tap(gifts, "赠送")
        // sending turns false once the send ends, whatever its outcome, so callers can check the
        // store right after.
        assertTrue(AppHost.waitFor { !gifts.sending })
    }

    @Test
    fun twoGiftsCostTheirPriceAndAGiftPastTheBalanceIsRefused() {
        // The receiver is created before sign-in, so the signed-in profile is a different user.
        val her = store.addUser("小雨")
        val (me, _) = profileTab(coins = 30.0)
        val gifts = giftStore(her)
        // The catalog brings the balance; the pager holds both rows of the first page.
        assertTrue(AppHost.visibleText(gifts).containsAll(listOf("30", "玫瑰", "爱心", "巧克力")))
        val castle = AppHost.viewWithText(AppHost.frontView(gifts), "城堡")!!
        // The castle's visible rect is as tall as the view, so the second row of the pager's first
        // page is not clipped.
        assertTrue(Rect().let { castle.getGlobalVisibleRect(it) && it.height() == castle.height })
        send(gifts, "玫瑰")
        send(gifts, "爱心")
        // 30 - 1 - 10 = 19: the rose cost 1 and the heart 10, the coin log below showing both
        // charges in order.
        assertEquals(19.0, store.balance(me), 0.0)
        assertEquals(listOf(-1.0, -10.0), store.coinLog(me).map { it.amount })

        send(gifts, "巧克力")
        // The chocolate costs more than the 19 left, so the send is refused with this toast and
        // nothing is charged.
        assertEquals("金币不足，请先充值", ShadowToast.getTextOfLatestToast())
        assertEquals(19.0, store.balance(me), 0.0)
        assertEquals(2, store.coinLog(me).size)
        // A refused send leaves no pending record that would turn the next send into a retry.
        assertEquals(null, gifts.giftRepository.pendingFor(her.toString()))

        tap(gifts, "充值")
        assertEquals(WalletActivity::class.java.name, shadowOf(gifts).nextStartedActivity.component!!.className)
    }

    @Test
    fun anUnconfirmedGiftIsRetriedOnlyAsItWasWithItsRequestId() {
        val her = store.addUser("小雨")
        val (me, _) = profileTab(coins = 30.0)
        // An earlier send whose answer never came, kept in the older plain store.
        val rid = "0f8fad5b-d9cb-469f-a165-70867728950e"
        // Stores the request id, gift 2 and quantity 1 under keys prefixed with <me>_<her>_ in the
        // older preferences file.
        AppHost.context.getSharedPreferences("qinghuan_pending_gift_send_v1", 0).edit()
            .putString("${me}_${her}_request", rid).putString("${me}_${her}_gift", "2").putInt("${me}_${her}_quantity", 1).commit()
        val gifts = giftStore(her)
        // On opening, the screen preselects the unconfirmed gift read from that file.
        assertEquals("2", gifts.selectedGiftId)
        // Sending the rose, a gift other than the saved one, is stopped with a notice and charges
        // nothing.
        send(gifts, "玫瑰")
        assertTrue(AppHost.visibleText(gifts).contains("上一笔结果尚未确认"))
        ShadowDialog.getLatestDialog().dismiss()
        assertEquals(30.0, store.balance(me), 0.0)

        send(gifts, "爱心")
        // The heart, 10 coins, goes out under the saved request id: 30 becomes 20, and the server
        // records the send under <user>:gift:<request id>.
        assertEquals(20.0, store.balance(me), 0.0)
        assertTrue(store.giftSends.containsKey("$me:gift:$rid"))
        assertEquals(null, gifts.giftRepository.pendingFor(her.toString()))
        // Once confirmed, the pending entry is cleared from both the repository and the old
        // preferences file.
        assertTrue(AppHost.context.getSharedPreferences("qinghuan_pending_gift_send_v1", 0).all.isEmpty())
    }

    @Test
    fun invitationShowsCodeQrAndListsAndShares() {
        val (me, main) = profileTab()
        val friend = store.addUser("阿杰", gender = "male")
        // The friend is marked as invited by this user, and an income row of 0.50 tied to the
        // friend's id is added under the store lock.
        store.editUser(friend) { it.invitedBy = me }
        synchronized(store) { store.inviteIncomes += CoinLog("ii1", me, 0.5, friend.toString(), "邀请收益", System.currentTimeMillis() / 1000) }
        val code = store.getUser(me)!!.inviteCode
        main.findViewById<View>(R.id.inviteEntry).performClick()
        val invite = AppHost.follow(main) as InvitationActivity
        assertTrue(AppHost.waitFor { AppHost.visibleText(invite).contains("复制邀请码") && invite.incomes.isNotEmpty() })
        val shown = AppHost.visibleText(invite)
        // The code is shown with a space between characters, e.g. AB12 appears as A B 1 2.
        assertTrue(shown.contains(code.chunked(1).joinToString(" ")) && shown.contains("扫码注册并下载清欢"))
        assertTrue(shown.containsAll(listOf("邀请奖励 · 阿杰", "+0.50")))

        tap(invite, "复制邀请码")
        val clip = AppHost.context.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Copying puts the bare code into the clipboard as the clip's first item.
        assertEquals(code, clip.getItemAt(0).text.toString())
        tap(invite, "分享给好友")
        val chooser = shadowOf(invite).nextStartedActivity
        // Sharing goes through a chooser whose wrapped intent carries the invite link as
        // EXTRA_TEXT.
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals("https://admin.example/invite/?invitecode=$code", shared)

        tap(invite, "邀请人数")
        // The invitee row joins the nickname with the user id.
        assertTrue(AppHost.waitFor { AppHost.visibleText(invite).contains("阿杰 · 清欢号 $friend") })
        assertTrue(AppHost.visibleText(invite).containsAll(listOf("今日邀请", "累计邀请", "1")))
    }

    @Test
    fun theDaysCheckinIsClaimedOnceAndASecondClaimIsRefused() {
        val (me, main) = profileTab(coins = 0.0)
        // The Profile menu's check-in entry (female accounts) starts the screen with a plain intent.
        fun checkin() = AppHost.start(Intent(main, CheckinActivity::class.java)).also { c ->
            assertTrue(AppHost.waitFor { AppHost.visibleText(c).contains("立即签到") })
        }
        // Both screens are opened before any claim, so the second still shows the unclaimed state
        // after the first claims.
        val first = checkin()
        val second = checkin()
        // Before the claim, the screen shows a reward of 5 and a streak of 0.
        assertTrue(AppHost.visibleText(first).containsAll(listOf("+5 金币", "连续签到 0 天")))
        tap(first, "立即签到")
        assertTrue(AppHost.waitFor { AppHost.visibleText(first).contains("今日已签到") })
        assertTrue(AppHost.visibleText(first).containsAll(listOf("签到成功，已获得 5 金币", "已签到", "连续签到 1 天")))
        assertEquals(5.0, store.balance(me), 0.0)

        // The other screen still offers the claim; the server refuses it.
        tap(second, "立即签到")
        assertTrue(AppHost.waitFor { AppHost.visibleText(second).contains("今日已签到") })
        // The refusal is shown as a message and the screen switches to the claimed state; the
        // balance and the single log row show nothing was paid twice.
        assertTrue(AppHost.visibleText(second).contains("今日已领取过"))
        assertEquals(5.0, store.balance(me), 0.0)
        assertEquals(1, store.coinLog(me).size)
    }

    @Test
    fun maleAccountsHaveNoCheckinAndNoRevenueEntry() {
        val (_, main) = profileTab(gender = "male")
        // For a male account, the check-in screen finishes at once.
        assertTrue(AppHost.start(Intent(main, CheckinActivity::class.java)).isFinishing)
        main.findViewById<View>(R.id.walletCard).performClick()
        val wallet = AppHost.follow(main)!!
        assertTrue(AppHost.waitFor { AppHost.visibleText(wallet).contains("立即充值") })
        // The wallet shows no revenue entry at all to this account.
        assertTrue(!AppHost.visibleText(wallet).contains("收益"))
    }

    @Test
    fun membershipOrderIsMadeAndTheUnpaidAlipayAnswerShows() {
        val (me, main) = profileTab()
        main.findViewById<View>(R.id.vipCard).performClick()
        val vip = AppHost.follow(main) as MembershipActivity
        // Waits until the Alipay channel is shown selected before a plan is picked.
        assertTrue(AppHost.waitFor { AppHost.visibleText(vip).contains("● 支付宝") })
        assertTrue(AppHost.visibleText(vip).containsAll(listOf("尚未开通会员", "月度会员 · 30 天", "年度会员 · 365 天")))
        tap(vip, "季度会员 · 90 天")
        tap(vip, "立即开通")
        assertTrue(AppHost.waitFor { AppHost.visibleText(vip).contains("支付失败") })
        assertTrue(AppHost.visibleText(vip).contains("支付宝支付服务不可用，订单未支付"))
        val order = store.ordersOf(me).single()
        assertEquals(listOf("vip90", "alipay", "unpaid"), listOf(order.planId, order.provider, order.status))
        // The unpaid order does not grant membership.
        assertTrue(!store.getUser(me)!!.vip)
    }

    @Test
    fun revenueBindsAlipayThenWithdraws() {
        val (me, main) = profileTab()
        // Credits 150 revenue under the store lock before any wallet is opened.
        synchronized(store) { store.addRevenue(store.getUser(me)!!, 150.0, "阿杰 送的 跑车x1", "礼物收益") }
        fun wallet(realNameStatus: String): WalletActivity {
            main.findViewById<View>(R.id.walletCard).performClick()
            // Each call opens a fresh wallet from the Profile tab and waits until its loaded user
            // reports the expected real-name status.
            return (AppHost.follow(main) as WalletActivity).also { w -> assertTrue(AppHost.waitFor { w.user?.realNameStatus == realNameStatus }) }
        }
        // Revenue is for women with an approved real-name verification; the others are offered the verification.
        val unverified = wallet("not_submitted")
        tap(unverified, "收益")
        assertTrue(AppHost.visibleText(unverified).contains("我的收益仅对已完成实名认证的女生账号开放。"))
        tap(unverified, "去认证")
        assertEquals(VerificationActivity::class.java.name, shadowOf(unverified).nextStartedActivity.component!!.className)

        // The status changes only in the store, so a new wallet is opened to load it.
        store.editUser(me) { it.realNameStatus = "approved" }
        val wallet = wallet("approved")
        tap(wallet, "收益")
        val first = AppHost.follow(wallet) as RevenueActivity
        assertTrue(AppHost.waitFor { AppHost.visibleText(first).any { it.startsWith("阿杰 送的 跑车x1") } })
        tap(first, "提现")
        assertTrue(AppHost.waitFor { AppHost.visibleText(first).any { it.startsWith("可提现") && it.contains("150") } })
        assertTrue(AppHost.visibleText(first).contains("请先绑定支付宝收款账户"))
        tap(first, "绑定支付宝")
        val bind = AppHost.follow(first) as AlipayBindActivity
        assertTrue(AppHost.waitFor { AppHost.visibleText(bind).contains("前往支付宝认证") })
        tap(bind, "前往支付宝认证")
        assertTrue(AppHost.waitFor { AppHost.visibleText(bind).contains("认证成功") })
        // The store now holds an Alipay account for the user, checked by its prefix.
        assertTrue(store.getUser(me)!!.alipayAccount.startsWith("2088"))
        // getLatestDialog may return null at this point, so the dialog is dismissed only if
        // present.
        ShadowDialog.getLatestDialog()?.dismiss()
        assertTrue(AppHost.visibleText(bind).contains("支付宝官方认证已完成"))

        // Back on Revenue (the system restarts it), the binding shows.
        bind.finish()
        // Revenue is restarted by hand, as the system does on returning to it, so it reloads and
        // shows the new binding.
        ShadowInstrumentation.getInstrumentation().callActivityOnRestart(first)
        assertTrue(AppHost.waitFor { AppHost.visibleText(first).contains("申请提现") })
        // The preselected option is 10 yuan for 100 revenue, a rate of 10 revenue per yuan.
        assertTrue(AppHost.visibleText(first).contains("● 10 元（100 收益）") && !AppHost.visibleText(first).contains("请先绑定支付宝收款账户"))
        tap(first, "申请提现")
        assertTrue(AppHost.waitFor { AppHost.visibleText(first).contains("提现申请已提交") })
        // 150 - 100 = 50 revenue left after the 10-yuan request, which waits as pending.
        assertEquals(50.0, store.revenue(me), 0.0)
        assertEquals(listOf(10.0 to "pending"), store.withdrawals.filter { it.userId == me }.map { it.amount to it.status })
    }

    @Test
    fun bindRecordsAreListedAndTheBindFormChecksItsInput() {
        val (me, main) = profileTab()
        val invitee = store.addUser("小月")
        synchronized(store) {
            // A pending bind record for the invitee, with one proof, is added straight into the
            // store under its lock.
            store.bindRecords += linkedMapOf("id" to "br9", "user_id" to me, "type" to "invitee", "target_user_id" to invitee.toString(),
                "target_nickname" to "月月", "status" to "pending", "created_at" to "2026-01-01 10:00:00", "proof_count" to 1)
        }
        main.findViewById<View>(R.id.inviteEntry).performClick()
        val invite = AppHost.follow(main) as InvitationActivity
        tap(invite, "绑定")
        val bind = AppHost.follow(invite) as InviteBindActivity
        tap(bind, "绑定记录")
        // The record row shows the nickname and target id, with status and time on a second line.
        assertTrue(AppHost.waitFor { AppHost.visibleText(bind).contains("月月 · $invitee\n审核中 · 2026-01-01 10:00:00") })
        ShadowDialog.getLatestDialog().dismiss()
        // A non-numeric id is rejected by the form itself and shown as the field's error.
        bind.userIdInput.setText("12ab")
        tap(bind, "提交审核")
        assertEquals("请输入有效用户ID", bind.userIdInput.error)
        bind.userIdInput.setText(invitee.toString())
        tap(bind, "提交审核")
        // A valid id still needs a screenshot, so the form stops at this toast without submitting,
        // and the record count stays at 1.
        assertEquals("请选择邀约截图", ShadowToast.getTextOfLatestToast())
        assertTrue(!bind.submitting && !bind.isFinishing)
        assertEquals(1, store.bindRecords.count { it["user_id"] == me })
        // Back on the invitation screen, its back button finishes it.
        invite.binding.backButton.performClick()
        assertTrue(invite.isFinishing)
    }

    @Test
    fun invitationPosterIsDrawnAndShared() {
        val (me, main) = profileTab()
        main.findViewById<View>(R.id.inviteEntry).performClick()
        val invite = AppHost.follow(main) as InvitationActivity
        assertTrue(AppHost.waitFor { AppHost.visibleText(invite).contains("扫码打开邀请页") })
        tap(invite, "生成邀请海报")
        val poster = AppHost.follow(invite) as InvitationPosterActivity
        // The poster screen receives the same invite code that the store holds for the user.
        assertEquals(store.getUser(me)!!.inviteCode, poster.inviteCode)
        assertTrue(AppHost.waitFor { AppHost.visibleText(poster).contains("保存到相册") })
        // The poster is drawn as a bitmap 1080 pixels wide.
        assertEquals(1080, poster.posterBitmap!!.width)
        tap(poster, "分享给好友")
        assertTrue(AppHost.waitFor { shadowOf(poster).peekNextStartedActivity() != null })
        val send = shadowOf(poster).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is shared as PNG through the app's FileProvider, whose authority is the
        // package name plus .fileprovider.
        assertEquals(listOf("image/png", "${poster.packageName}.fileprovider"), listOf(send.type, image.authority))
        // The poster was also written to the cache under invitation/ and is not empty.
        assertTrue(File(poster.cacheDir, "invitation/invite_poster.png").length() > 0)
    }
}

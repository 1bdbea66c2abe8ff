// Stand-in for the app's own API server: gifts and coins (balances, coin log, gift cost, balance checks),
// recharge and VIP orders (which stay unpaid: no pay provider calls back), payment config and catalogs,
// the recharge warning review, check-in by day, invitations, Alipay bindings, revenue and withdrawals.
package standin

import com.obdavio.qinghuan.network.AlipayBindingPreparation
import com.obdavio.qinghuan.network.AlipayBindingStatus
import com.obdavio.qinghuan.network.AssetLogPage
import com.obdavio.qinghuan.network.BindRecordPage
import com.obdavio.qinghuan.network.BindSubmitResult
import com.obdavio.qinghuan.network.CheckinClaim
import com.obdavio.qinghuan.network.CheckinRecent
import com.obdavio.qinghuan.network.CheckinStatus
import com.obdavio.qinghuan.network.GiftCatalogResult
import com.obdavio.qinghuan.network.GiftSendResult
import com.obdavio.qinghuan.network.InviteCountPage
import com.obdavio.qinghuan.network.InviteIncomePage
import com.obdavio.qinghuan.network.InviteOverview
import com.obdavio.qinghuan.network.InviteReward
import com.obdavio.qinghuan.network.PaymentConfig
import com.obdavio.qinghuan.network.PaymentLaunch
import com.obdavio.qinghuan.network.PaymentOrderCreation
import com.obdavio.qinghuan.network.PaymentOrderStatus
import com.obdavio.qinghuan.network.RechargeCatalog
import com.obdavio.qinghuan.network.RechargePlan
import com.obdavio.qinghuan.network.RechargeWarningApplication
import com.obdavio.qinghuan.network.RechargeWarningConfirmation
import com.obdavio.qinghuan.network.RechargeWarningDocumentUpload
import com.obdavio.qinghuan.network.RechargeWarningStatus
import com.obdavio.qinghuan.network.RechargeWarningSubmission
import com.obdavio.qinghuan.network.RemoteBindRecord
import com.obdavio.qinghuan.network.RemoteGift
import com.obdavio.qinghuan.network.RemoteGiftMessage
import com.obdavio.qinghuan.network.RemoteInviteIncome
import com.obdavio.qinghuan.network.RemoteInvitee
import com.obdavio.qinghuan.network.RemoteMembershipPlan
import com.obdavio.qinghuan.network.RemoteWithdrawal
import com.obdavio.qinghuan.network.WithdrawalInfo
import com.obdavio.qinghuan.network.WithdrawalOption
import java.security.MessageDigest

/**
 * Wallet handlers built on the shared StandInStore: registerWalletApi puts one handler per action
 * name into the map, and each handler reads the calling user from the request and changes coins,
 * revenue, orders, check-ins, invitation records and withdrawals in that store. Handlers that
 * create something go through store.once with a key made of the user id, an action word and a
 * client id, so a repeated id replays the stored result and reports it as already processed.
 */
internal class GiftDef(val id: String, val name: String, val price: Double, val animated: Boolean = false)
internal val GIFTS = listOf(GiftDef("1", "玫瑰", 1.0), GiftDef("2", "爱心", 10.0), GiftDef("3", "巧克力", 20.0), GiftDef("4", "小熊", 52.0),
    GiftDef("5", "钻戒", 99.0), GiftDef("6", "跑车", 520.0, true), GiftDef("7", "城堡", 1314.0, true))
internal val PLANS = listOf(RechargePlan("r6", 60, 0, 6.0, "", "60金币"), RechargePlan("r30", 300, 10, 30.0, "", "300金币 送10"),
    RechargePlan("r68", 680, 40, 68.0, "", "680金币 送40"), RechargePlan("r198", 1980, 200, 198.0, "", "1980金币 送200"))
internal val VIP_PLANS = listOf(RemoteMembershipPlan("vip30", "月度会员", 30, 30.0, 45.0, "30天会员，访客解锁、隐身、无限遇见"),
    RemoteMembershipPlan("vip90", "季度会员", 90, 78.0, 135.0, "90天会员"), RemoteMembershipPlan("vip365", "年度会员", 365, 268.0, 540.0, "365天会员"))
internal val WITHDRAW_OPTIONS = listOf(WithdrawalOption("w10", 10.0, 100.0), WithdrawalOption("w50", 50.0, 500.0), WithdrawalOption("w100", 100.0, 1000.0))
private val CHECKIN_GOLD = listOf(5, 10, 15, 20, 25, 30, 50)
/** The smallest MP4 header (an ftyp box and an empty mdat box) for the animated gifts. */
internal val MP4_STUB: ByteArray = byteArrayOf(0, 0, 0, 24, 'f'.code.toByte(), 't'.code.toByte(), 'y'.code.toByte(), 'p'.code.toByte(),
    'i'.code.toByte(), 's'.code.toByte(), 'o'.code.toByte(), 'm'.code.toByte(), 0, 0, 2, 0, 'i'.code.toByte(), 's'.code.toByte(), 'o'.code.toByte(), 'm'.code.toByte(),
    'm'.code.toByte(), 'p'.code.toByte(), '4'.code.toByte(), '1'.code.toByte(), 0, 0, 0, 8, 'm'.code.toByte(), 'd'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte())
/** The public invitation page the app trusts for share links (shared and QR-coded, not fetched by the app); this
 *  server answers for its host too (StandInServer.publicHosts), so the app reaching its API there gets same-origin links. */
internal const val INVITE_PAGE = "https://admin.example/invite/"
internal const val WARNING_DOC_VERSION = "2026-08-11-v1"

private fun giftImage(store: StandInStore, g: GiftDef): String {
    store.uploads.getOrPut("gift_${g.id}.png") { UploadPart("gift_${g.id}.png", "image/png", PIXEL_PNG) }
    return store.url("uploads/gift_${g.id}.png")
}
private fun giftAnimation(store: StandInStore, g: GiftDef): String {
    if (!g.animated) return ""
    store.uploads.getOrPut("gift_${g.id}.mp4") { UploadPart("gift_${g.id}.mp4", "video/mp4", MP4_STUB) }
    return store.url("uploads/gift_${g.id}.mp4")
}

private fun cumulativePaid(store: StandInStore, u: User) = store.orders.values.filter { it.userId == u.id && it.status == "paid" && !it.planId.startsWith("vip") }.sumOf { it.amount }

private fun warning(store: StandInStore, u: User): MutableMap<String, Any?> = store.rechargeWarning.getOrPut(u.id) { linkedMapOf("status" to "none") }

private fun warningStatus(store: StandInStore, u: User): RechargeWarningStatus {
    val w = warning(store, u); val cum = cumulativePaid(store, u); val threshold = 500.0
    val status = w["status"] as String
    val app = (w["application_id"] as? String)?.let { RechargeWarningApplication(it, status, (w["rejection_reason"] as? String) ?: "", (w["submitted_at"] as? Long) ?: 0) }
    // The gate values the wallet switches on (recharge.RechargeWarningStatus): ordering is allowed for
    // disabled, below_threshold and approved; pending and rejected lead to the warning screen.
    val gate = when {
        cum < threshold -> "below_threshold"
        status == "approved" -> "approved"
        status == "pending" -> "pending"
        status == "rejected" -> "rejected"
        else -> "consent_required"
    }
    return RechargeWarningStatus(true, threshold, cum, gate, status, app)
}

private fun orderFor(req: Req, planId: String, amount: Double, coins: Int, type: String): PaymentOrderCreation {
    val me = req.user; val rid = req.s("request_id")
    val channel = req.s("channel", "provider").lowercase().let { if (it.startsWith("wechat") || it.startsWith("wx")) "wechat" else if (it.startsWith("ali")) "alipay" else throw ApiError("请选择支付方式") }
    val (o, again) = req.store.once("${me.id}:order:$rid") {
        Order("QH" + System.currentTimeMillis() + randomInt(1000), me.id, planId, channel, amount, coins, rid, nowSeconds()).also { req.store.orders[it.orderNo] = it }
    }
    return PaymentOrderCreation(rid, again, o.orderNo, type, o.amount, o.provider)
}

private fun mask(s: String, keepStart: Int, keepEnd: Int) = if (s.length <= keepStart + keepEnd) s else s.take(keepStart) + "*".repeat(4) + s.takeLast(keepEnd)

private fun alipayStatus(u: User) = AlipayBindingStatus(true, true, true, u.alipayAccount.isNotEmpty(), u.alipayAccount.isNotEmpty(),
    if (u.alipayAccount.isEmpty()) "" else mask(u.alipayAccount, 3, 4), if (u.alipayName.isEmpty()) "" else "*" + u.alipayName.takeLast(1),
    if (u.alipayAccount.isEmpty()) "未绑定支付宝" else "")

private fun remoteWithdrawal(w: Withdrawal) = RemoteWithdrawal(w.id, w.points, w.amount, w.status,
    when (w.status) { "pending" -> "审核中"; "paid" -> "已到账"; "rejected" -> "已驳回"; else -> w.status }, w.createdAt, timeLabel(w.createdAt))

fun registerWalletApi(h: MutableMap<String, Handler>) {
    h.on("gift_catalog") { req ->
        GiftCatalogResult(req.user.coins, GIFTS.mapIndexed { i, g ->
            RemoteGift(g.id, g.name, g.price, i, g.price, giftImage(req.store, g), giftAnimation(req.store, g), if (g.animated) "mp4" else "none")
        })
    }
    h.on("send_gift") { req ->
        val me = req.user; val rid = req.s("request_id")
        val g = GIFTS.firstOrNull { it.id == req.s("gift_id") } ?: throw ApiError("礼物不存在")
        val qty = req.int("quantity", def = 1)
        if (qty !in 1..999) throw ApiError("礼物数量无效")
        val to = req.store.user(req.s("recipient_id", "target_user_id", "person_id"))
        if (to.id == me.id) throw ApiError("不能给自己送礼物")
        val key = "${me.id}:gift:$rid"
        (req.store.giftSends[key] as? GiftSendResult)?.let { return@on it.copy(idempotentReplay = true, balance = me.coins) }
        if (req.store.isBlocked(to.id, me.id)) throw ApiError("对方已将你拉黑")
        val cost = g.price * qty
        if (me.coins < cost) throw ApiError("金币不足，请先充值")
        req.store.addCoins(me, -cost, "送给 ${to.nickname} ${g.name}x$qty", "赠送礼物")
        req.store.addRevenue(to, cost * 0.5, "${me.nickname} 送的 ${g.name}x$qty", "礼物收益")
        me.invitedBy?.let { req.store.users[it] }?.let { inv ->
            val bonus = Math.round(cost * 5) / 100.0
            if (bonus > 0) { req.store.addRevenue(inv, bonus, "邀请好友 ${me.nickname} 消费分成", "邀请收益"); req.store.inviteIncomes += CoinLog(req.store.newId("ii"), inv.id, bonus, me.id.toString(), "邀请收益", nowSeconds()) }
        }
        val recordId = req.store.newId("gr")
        val gm = RemoteGiftMessage(recordId, g.id, g.name, giftImage(req.store, g), giftAnimation(req.store, g), if (g.animated) "mp4" else "none", qty, g.price, cost)
        val m = ChatLogic.send(req.store, me, to, CUSTOM, "[礼物] ${g.name} x$qty", "", 0, gift = gm)
        req.store.notice(to.id, "like", "${me.nickname} 送给你 ${g.name} x$qty", me.id, recordId, "gift")
        GiftSendResult(rid, false, recordId, g.id, g.name, gm.imageUrl, qty, g.price, cost, me.coins, to.id.toString(), m.status,
            m.id.toString(), m.createdAt, gm.animationUrl, gm.animationType, chatMessage(req.store, m, me.id)).also { req.store.giftSends[key] = it }
    }
    h.on("coin_logs") { req ->
        val me = req.user
        val p = Paged(req.store.coinLogs.filter { it.userId == me.id && it.account == "coin" }.reversed(), req.page(), req.pageSize(20))
        AssetLogPage(p.items.map { req.store.assetLog(it) }, p.total, p.currentPage, p.lastPage)
    }
    h.on("revenue_logs") { req ->
        val me = req.user
        val p = Paged(req.store.coinLogs.filter { it.userId == me.id && it.account == "revenue" }.reversed(), req.page(), req.pageSize(20))
        AssetLogPage(p.items.map { req.store.assetLog(it) }, p.total, p.currentPage, p.lastPage)
    }
    h.on("payment_config") { req -> req.user; PaymentConfig(true, true) }
    h.on("recharge_catalog") { req -> RechargeCatalog(req.user.coins, true, true, PLANS, req.url("legal/service_agreement.html")) }
    h.on("create_recharge_order") { req ->
        val me = req.user
        val plan = PLANS.firstOrNull { it.id == req.s("plan_id") } ?: throw ApiError("充值套餐不存在")
        val w = warningStatus(req.store, me)
        if (w.gate !in setOf("disabled", "below_threshold", "approved")) throw ApiError(if (w.gate == "pending") "充值安全审核中，请耐心等待" else "请先完成充值安全确认")
        orderFor(req, plan.id, plan.price, plan.coins + plan.bonusCoins, "recharge")
    }
    h.on("membership_plans") { req ->
        val me = req.user
        mapOf("plans" to VIP_PLANS, "vip" to me.vip, "vip_expires_at" to me.vipExpiresAt, "alipay_enabled" to true, "wechat_pay_enabled" to true)
    }
    h.on("create_membership_order") { req ->
        val plan = VIP_PLANS.firstOrNull { it.id == req.s("plan_id") } ?: throw ApiError("会员套餐不存在")
        orderFor(req, plan.id, plan.price, 0, "vip")
    }
    h.on("payment_launch") { req ->
        val me = req.user
        val o = req.store.orders[req.s("order_no")]?.takeIf { it.userId == me.id } ?: throw ApiError("订单不存在")
        // A real Alipay or WeChat Pay launch carries a merchant signature and app ids that the
        // provider checks; here the app ids are placeholders and sign is the fixed word standin,
        // so the provider's SDK cannot carry out a payment with these parameters.
        val params = if (o.provider == "alipay") "app_id=standin&biz_content=%7B%22out_trade_no%22%3A%22${o.orderNo}%22%2C%22total_amount%22%3A%22${o.amount}%22%7D&method=alipay.trade.app.pay&sign=standin"
            else wireGson.toJson(mapOf("appid" to "wxstandin", "partnerid" to "standin", "prepayid" to "wx" + o.orderNo, "package" to "Sign=WXPay",
                "noncestr" to randomHex(8), "timestamp" to nowSeconds().toString(), "sign" to "standin"))
        PaymentLaunch(params, o.orderNo, if (o.planId.startsWith("vip")) "vip" else "recharge", o.amount, o.provider)
    }
    h.on("payment_order_status") { req ->
        val me = req.user
        val o = req.store.orders[req.s("order_no")]?.takeIf { it.userId == me.id } ?: throw ApiError("订单不存在")
        PaymentOrderStatus(o.orderNo, if (o.planId.startsWith("vip")) "vip" else "recharge", o.status, o.amount)
    }
    h.on("recharge_warning_status") { req -> warningStatus(req.store, req.user) }
    h.on("confirm_recharge_warning") { req ->
        val me = req.user; val rid = req.s("request_id")
        if (req.s("doc_version") != WARNING_DOC_VERSION) throw ApiError("风险提示已更新，请重新阅读")
        val (id, again) = req.store.once("${me.id}:warn_confirm:$rid") { ("wc" + randomHex(6)).also { warning(req.store, me)["confirmation_id"] = it } }
        RechargeWarningConfirmation(again, id)
    }
    h.on("upload_recharge_warning_document") { req ->
        val me = req.user; val w = warning(req.store, me)
        if (req.s("confirmation_id") != w["confirmation_id"]) throw ApiError("请先确认风险提示")
        val side = req.s("side"); if (side != "front" && side != "back") throw ApiError("证件面无效")
        val part = req.file ?: throw ApiError("请选择证件照片")
        if (!part.contentType.startsWith("image/") || part.bytes.isEmpty()) throw ApiError("只能上传图片")
        val md5 = MessageDigest.getInstance("MD5").digest(part.bytes).joinToString("") { "%02x".format(it) }
        val (key, again) = req.store.once("${me.id}:warn_doc:${req.s("client_document_id")}") { req.store.storeUpload(part).also { w["doc_$side"] = md5 } }
        linkedMapOf("already_processed" to again, "side" to side, "object_key" to key, "md5" to md5)
    }
    h.on("submit_recharge_warning") { req ->
        val me = req.user; val w = warning(req.store, me)
        if (req.s("confirmation_id") != w["confirmation_id"]) throw ApiError("请先确认风险提示")
        if (req.s("id_card_front_md5") != w["doc_front"] || req.s("id_card_back_md5") != w["doc_back"]) throw ApiError("请上传身份证正反面")
        val (id, again) = req.store.once("${me.id}:warn_submit:${req.s("client_submission_nonce")}") {
            req.store.newId("wa").also { w["application_id"] = it; w["status"] = "pending"; w["submitted_at"] = nowSeconds() }
        }
        RechargeWarningSubmission(again, id, w["status"] as String)
    }

    // ---- check-in ----
    fun streak(days: Map<String, Int>, today: Long): Int { var n = 0; var d = today; while (days.containsKey(dayOf(d))) { n++; d -= 86400 }; return n }
    h.on("checkin_status") { req ->
        val me = req.user; val now = nowSeconds(); val days = req.store.checkins[me.id] ?: emptyMap<String, Int>()
        val checked = days.containsKey(dayOf(now))
        val run = if (checked) streak(days, now) else streak(days, now - 86400)
        CheckinStatus(true, dayOf(now), checked, if (checked) 0 else CHECKIN_GOLD[run % CHECKIN_GOLD.size], run,
            (6 downTo 0).map { dayOf(now - it * 86400L) }.filter { days.containsKey(it) }.map { CheckinRecent(it, days[it]!!) })
    }
    h.on("claim_checkin") { req ->
        val me = req.user; val now = nowSeconds(); val rid = req.s("message", "request_id")
        val days = req.store.checkins.getOrPut(me.id) { linkedMapOf() }
        val (r, again) = req.store.once("${me.id}:checkin:$rid") {
            if (days.containsKey(dayOf(now))) CheckinClaim(true, 0, true, rid)
            else {
                val gold = CHECKIN_GOLD[streak(days, now - 86400) % CHECKIN_GOLD.size]
                days[dayOf(now)] = gold
                req.store.addCoins(me, gold.toDouble(), "每日签到", "签到奖励")
                CheckinClaim(true, gold, false, rid)
            }
        }
        if (again) r.copy(alreadyClaimed = true) else r
    }

    // ---- invitations ----
    h.on("invite_overview") { req ->
        val me = req.user
        InviteOverview(me.inviteCode, "$INVITE_PAGE?invitecode=${me.inviteCode}", listOf(
            InviteReward("邀请好友注册", "好友通过你的邀请码完成注册，即成为你的邀请好友"),
            InviteReward("消费分成", "好友每次赠送礼物，你可获得5%的收益分成")))
    }
    h.on("invite_earnings") { req ->
        val me = req.user
        val list = req.store.inviteIncomes.filter { it.userId == me.id }.groupBy { it.memo }.map { (payer, logs) ->
            val u = req.store.users[payer.toLong()]
            RemoteInviteIncome(payer, payer, u?.nickname ?: "", req.store.url(u?.avatar ?: ""), Math.round(logs.sumOf { it.amount } * 100) / 100.0, logs.size, dateTimeOf(logs.maxOf { it.createdAt }))
        }
        val p = Paged(list, req.page(), req.pageSize(20))
        InviteIncomePage(p.items, p.total, p.currentPage, p.lastPage)
    }
    h.on("invite_count") { req ->
        val me = req.user; val today = dayOf(nowSeconds())
        val list = req.store.users.values.filter { it.invitedBy == me.id }.sortedByDescending { it.createdAtSeconds }
        val p = Paged(list, req.page(), req.pageSize(20))
        InviteCountPage(list.count { dayOf(it.createdAtSeconds) == today }, p.total,
            p.items.map { RemoteInvitee(it.id.toString(), it.nickname, req.store.url(it.avatar), dateTimeOf(it.createdAtSeconds), "直接邀请") }, p.currentPage, p.lastPage)
    }
    fun bindRecord(r: Map<String, Any?>) = RemoteBindRecord(r["id"] as String, r["type"] as String, r["target_user_id"] as String,
        r["target_nickname"] as String, r["status"] as String, r["created_at"] as String, r["proof_count"] as Int)
    h.on("bind_records") { req ->
        val me = req.user
        val p = Paged(req.store.bindRecords.filter { it["user_id"] == me.id }.reversed(), req.page(), req.pageSize(50))
        BindRecordPage(p.items.map { bindRecord(it) }, p.total, p.currentPage, p.lastPage)
    }
    h.on("submit_bind_record") { req ->
        // The app applies to bind an invitee: the invitee's user id, an optional nickname and a screenshot as proof.
        val me = req.user
        val invitee = req.store.users[req.s("target_user_id").toLongOrNull() ?: -1] ?: throw ApiError("用户不存在")
        if (invitee.id == me.id) throw ApiError("不能绑定自己")
        if (invitee.invitedBy != null) throw ApiError("对方已绑定邀请人")
        if (req.store.bindRecords.any { it["user_id"] == me.id && it["target_user_id"] == invitee.id.toString() && it["status"] == "pending" }) throw ApiError("已提交过绑定申请，请等待审核")
        val proofs = req.list("image_urls", "proof_urls")
        if (proofs.isEmpty()) throw ApiError("请上传邀约截图")
        val r = linkedMapOf<String, Any?>("id" to req.store.newId("br"), "user_id" to me.id, "type" to "invitee", "target_user_id" to invitee.id.toString(),
            "target_nickname" to req.s("nickname").ifEmpty { invitee.nickname }, "status" to "pending", "created_at" to dateTimeOf(nowSeconds()), "proof_count" to proofs.size)
        req.store.bindRecords += r
        BindSubmitResult(bindRecord(r))
    }

    // ---- Alipay binding, revenue, withdrawals ----
    h.on("alipay_binding_status") { req -> alipayStatus(req.user) }
    h.on("prepare_alipay_binding") { req ->
        val me = req.user; val state = randomHex(12)
        req.store.alipayStates[state] = me.id
        AlipayBindingPreparation(state, "apiname=com.alipay.account.auth&app_id=2021000000000000&app_name=mc&auth_type=AUTHACCOUNT&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=2088000000000000&product_id=APP_FAST_LOGIN&scope=kuaijie&target_id=$state&sign_type=RSA2&sign=standin", 600)
    }
    h.on("complete_alipay_binding") { req ->
        val me = req.user; val state = req.s("state"); val code = req.s("auth_code")
        if (req.store.alipayStates[state] != me.id) throw ApiError("授权已失效，请重新绑定")
        if (code.isEmpty()) throw ApiError("支付宝授权失败")
        req.store.alipayStates.remove(state)
        // Alipay gives the account id by exchanging the auth code with its own server; this stub
        // makes a 16-digit id beginning 2088 from the code's SHA-256 hash instead, writing each of
        // the first six bytes mod 100 as two digits, so the same code always gives the same
        // account.
        me.alipayAccount = "2088" + MessageDigest.getInstance("SHA-256").digest(code.toByteArray()).take(6).joinToString("") { "%02d".format((it.toInt() and 0xff) % 100) }
        me.alipayName = me.realName.ifEmpty { me.nickname }
        alipayStatus(me)
    }
    h.on("withdrawal_info") { req ->
        val me = req.user
        WithdrawalInfo(true, "alipay", me.revenue, 0.0, me.realNameStatus == "approved", true, true, me.alipayAccount.isNotEmpty(), me.alipayAccount.isNotEmpty(), WITHDRAW_OPTIONS)
    }
    h.on("withdrawals") { req ->
        val me = req.user
        val p = Paged(req.store.withdrawals.filter { it.userId == me.id }.reversed(), req.page(), req.pageSize(20))
        linkedMapOf("entries" to p.items.map { remoteWithdrawal(it) }, "total" to p.total, "current_page" to p.currentPage, "last_page" to p.lastPage)
    }
    h.on("submit_withdrawal") { req ->
        val me = req.user; val rid = req.s("request_id")
        val opt = WITHDRAW_OPTIONS.firstOrNull { it.id == req.s("option_id") } ?: throw ApiError("提现金额无效")
        val (w, again) = req.store.once("${me.id}:withdraw:$rid") {
            val manual = req.s("payee_account").isNotEmpty() && req.s("payee_name").isNotEmpty()
            if (me.alipayAccount.isEmpty() && !manual) throw ApiError("请先绑定支付宝")
            if (me.revenue < opt.points) throw ApiError("可提现收益不足")
            req.store.addRevenue(me, -opt.points, "提现 ${opt.amount} 元", "提现")
            Withdrawal(req.store.newId("wd"), me.id, opt.points, opt.amount, nowSeconds()).also { req.store.withdrawals += it }
        }
        linkedMapOf("request_id" to rid, "already_processed" to again, "withdrawal" to remoteWithdrawal(w), "balance" to me.revenue)
    }
}

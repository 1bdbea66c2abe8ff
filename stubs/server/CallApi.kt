// Stand-in for the app's own API server: realtime voice/video calls with their states (ringing, accepted,
// joining, media_ready, connected, then rejected/cancelled/finished/missed), TRTC credentials, per-minute
// prices billed against the caller's coins, call history, and the Tencent IM/TRTC bootstrap.
package standin

import com.obdavio.qinghuan.network.PendingRealtimeCall
import com.obdavio.qinghuan.network.PreparedRealtimeCall
import com.obdavio.qinghuan.network.RealtimeCall
import com.obdavio.qinghuan.network.RealtimeCallMutation
import com.obdavio.qinghuan.network.RealtimeCallPeer
import com.obdavio.qinghuan.network.RemoteCallHistoryPage
import com.obdavio.qinghuan.network.RemoteCallPeer
import com.obdavio.qinghuan.network.RemoteCallRecord
import com.obdavio.qinghuan.network.TencentClientCredential

internal const val RING_TIMEOUT_SECONDS = 60L
/** An answered call with no heartbeat from either side for this long is ended. */
internal const val HEARTBEAT_TIMEOUT_SECONDS = 120L

object CallLogic {
    fun create(store: StandInStore, caller: User, callee: User, modeRaw: String): CallRec {
        val mode = modeRaw.trim().lowercase().takeIf { it == "voice" || it == "video" } ?: throw ApiError("通话类型无效")
        if (callee.id == caller.id) throw ApiError("不能呼叫自己")
        if (callee.status != "normal") throw ApiError("该用户已注销")
        if (store.isBlocked(callee.id, caller.id)) throw ApiError("对方已将你拉黑")
        if (store.isBlocked(caller.id, callee.id)) throw ApiError("你已将对方拉黑")
        store.calls.values.forEach { settle(store, it) }
        if (active(store, caller.id) != null) throw ApiError("你有正在进行的通话")
        if (active(store, callee.id) != null) throw ApiError("对方正在通话中，请稍后再拨")
        val price = (if (mode == "video") callee.videoCharge else callee.voiceCharge).toDouble()
        if (caller.coins < price) throw ApiError("金币不足，请先充值")
        val c = CallRec("room_" + randomHex(8), caller.id, callee.id, mode, price, nowSeconds())
        c.state = "ringing"
        store.calls[c.roomId] = c
        return c
    }

    fun active(store: StandInStore, userId: Long): CallRec? = store.calls.values.lastOrNull { !it.ended && (it.caller == userId || it.callee == userId) }

    fun find(store: StandInStore, u: User, roomId: String): CallRec {
        val c = store.calls[roomId.trim()] ?: throw ApiError("通话不存在")
        if (c.caller != u.id && c.callee != u.id) throw ApiError("通话不存在")
        settle(store, c)
        return c
    }

    fun accept(store: StandInStore, u: User, roomId: String): CallRec {
        val c = find(store, u, roomId)
        if (c.callee != u.id) throw ApiError("只能接听呼叫你的通话")
        if (c.ended) throw ApiError(endedMessage(c))
        if (c.state == "ringing") { c.state = "accepted"; c.acceptedAt = nowSeconds(); c.lastHeartbeat = c.acceptedAt }
        return c
    }

    fun connect(store: StandInStore, c: CallRec) {
        if (c.ended || c.acceptedAt == 0L || c.connectedAt > 0) return
        c.state = "connected"; c.connectedAt = nowSeconds(); c.lastHeartbeat = c.connectedAt
        bill(store, c)
    }

    /** Bills every started minute of a connected call against the caller's coins; ends it when they run out. */
    fun bill(store: StandInStore, c: CallRec, now: Long = nowSeconds()) {
        if (c.connectedAt == 0L) return
        val caller = store.user(c.caller); val callee = store.user(c.callee)
        val due = ((c.activeSeconds(now) + 59) / 60).coerceAtLeast(1)
        while (c.billedMinutes < due) {
            if (c.pricePerMinute > 0 && caller.coins < c.pricePerMinute) {
                if (!c.ended) end(store, c, "balance_insufficient", now)
                return
            }
            c.billedMinutes++
            if (c.pricePerMinute > 0) {
                store.addCoins(caller, -c.pricePerMinute, "与 ${callee.nickname} ${if (c.mode == "video") "视频" else "语音"}通话第${c.billedMinutes}分钟", "通话消费")
                store.addRevenue(callee, c.pricePerMinute * 0.5, "与 ${caller.nickname} 通话", "通话收益")
                c.charged += c.pricePerMinute
            }
        }
    }

    /** Ring timeout and per-minute billing, applied whenever a call is looked at. */
    fun settle(store: StandInStore, c: CallRec) {
        if (c.ended) return
        val now = nowSeconds()
        if (c.state == "ringing" && now - c.createdAt > RING_TIMEOUT_SECONDS) { end(store, c, "timeout", now, "missed"); return }
        if (c.state != "ringing" && now - c.lastHeartbeat > HEARTBEAT_TIMEOUT_SECONDS) { end(store, c, "heartbeat_timeout", c.lastHeartbeat + HEARTBEAT_TIMEOUT_SECONDS); return }
        bill(store, c, now)
    }

    fun end(store: StandInStore, c: CallRec, reason: String, now: Long = nowSeconds(), state: String? = null) {
        if (c.ended) return
        if (c.connectedAt > 0 && reason != "balance_insufficient") { c.endedAt = now; bill(store, c, now) }
        c.endedAt = now; c.endReason = reason
        c.state = state ?: when (reason) { "rejected" -> "rejected"; "cancelled" -> "cancelled"; "timeout" -> "missed"; else -> "finished" }
        val caller = store.user(c.caller); val callee = store.user(c.callee)
        val kind = if (c.mode == "video") "视频通话" else "语音通话"
        val d = c.activeSeconds(now)
        val text = when (c.state) {
            "finished" -> "$kind 时长 %02d:%02d".format(d / 60, d % 60)
            "rejected" -> "$kind 已拒绝"; "cancelled" -> "$kind 已取消"; else -> "$kind 未接听"
        }
        ChatLogic.send(store, caller, callee, CUSTOM, text, "", 0)
    }

    /** Ends the call as [u] would through reject/cancel/finish. */
    fun end(store: StandInStore, u: User, roomId: String, action: String): CallRec {
        val c = find(store, u, roomId)
        if (c.ended) return c
        when (action) {
            "rejected" -> { if (c.callee != u.id || c.state != "ringing") throw ApiError("当前通话无法拒绝"); end(store, c, "rejected") }
            "cancelled" -> { if (c.caller != u.id || c.state != "ringing") throw ApiError("当前通话无法取消"); end(store, c, "cancelled") }
            else -> end(store, c, if (c.state == "ringing") (if (c.caller == u.id) "cancelled" else "rejected") else if (c.caller == u.id) "caller_hangup" else "callee_hangup")
        }
        return c
    }

    fun endedMessage(c: CallRec) = when (c.state) {
        "rejected" -> "对方已拒绝"; "cancelled" -> "对方已取消"; "missed" -> "对方未接听"
        else -> if (c.endReason == "balance_insufficient") "金币不足，通话已结束" else "通话已结束"
    }

    fun view(store: StandInStore, c: CallRec, viewer: Long): RealtimeCall {
        val peerId = if (viewer == c.caller) c.callee else c.caller
        val p = store.users[peerId]
        return RealtimeCall(c.roomId, c.caller.toString(), c.callee.toString(), peerId.toString(),
            p?.let { RealtimeCallPeer(it.id.toString(), it.nickname, store.url(it.avatar)) }, c.mode, c.state,
            c.acceptedAt > 0, c.connectedAt > 0, c.ended, c.createdAt, c.acceptedAt, c.connectedAt, c.endedAt,
            c.activeSeconds(), c.billedMinutes, c.endReason, c.caller.toString(), c.pricePerMinute)
    }
}

fun registerCallApi(h: MutableMap<String, Handler>) {
    fun mutation(req: Req, action: String, block: (User) -> CallRec): RealtimeCallMutation {
        val me = req.user; val rid = req.s("request_id", "call_id")
        val (room, again) = req.store.once("${me.id}:$action:${rid.ifEmpty { randomHex(6) }}") { block(me).roomId }
        return RealtimeCallMutation(rid, again, CallLogic.view(req.store, req.store.calls[room]!!, me.id))
    }
    h.on("create_realtime_call") { req ->
        mutation(req, "call_create") { me -> CallLogic.create(req.store, me, req.store.user(req.s("target_user_id", "peer_user_id", "person_id")), req.s("mode")) }
    }
    h.on("prepare_realtime_call") { req ->
        val me = req.user; val c = CallLogic.find(req.store, me, req.s("room_id"))
        if (c.ended) throw ApiError(CallLogic.endedMessage(c))
        val now = nowSeconds()
        PreparedRealtimeCall(CallLogic.view(req.store, c, me.id), TencentClientCredential(true, TRTC_APP_ID, me.id.toString(), randomHex(32), now + 86400))
    }
    h.on("accept_realtime_call") { req -> mutation(req, "call_accept") { me -> CallLogic.accept(req.store, me, req.s("room_id")) } }
    h.on("reject_realtime_call") { req -> mutation(req, "call_reject") { me -> CallLogic.end(req.store, me, req.s("room_id"), "rejected") } }
    h.on("cancel_realtime_call") { req -> mutation(req, "call_cancel") { me -> CallLogic.end(req.store, me, req.s("room_id"), "cancelled") } }
    h.on("finish_realtime_call") { req -> mutation(req, "call_finish") { me -> CallLogic.end(req.store, me, req.s("room_id"), "finished") } }
    h.on("realtime_call_heartbeat") { req ->
        val me = req.user; val c = CallLogic.find(req.store, me, req.s("room_id"))
        c.lastHeartbeat = nowSeconds()
        if (!c.ended && c.acceptedAt > 0 && c.connectedAt == 0L) when (req.s("status")) {
            "connected" -> CallLogic.connect(req.store, c)
            "joining" -> if (c.state == "accepted") c.state = "joining"
            "media_wait" -> if (c.state == "accepted" || c.state == "joining") c.state = if (req.bool("all_resources_ready")) "media_ready" else "joining"
        }
        CallLogic.view(req.store, c, me.id)
    }
    h.on("realtime_call_status") { req -> val me = req.user; CallLogic.view(req.store, CallLogic.find(req.store, me, req.s("room_id")), me.id) }
    h.on("pending_realtime_call") { req ->
        val me = req.user
        req.store.calls.values.forEach { CallLogic.settle(req.store, it) }
        val id = req.str("call_id", "room_id")?.trim()?.takeIf { it.isNotEmpty() }
        val c = if (id != null) req.store.calls[id]?.takeIf { !it.ended && (it.caller == me.id || it.callee == me.id) } else CallLogic.active(req.store, me.id)
        PendingRealtimeCall(c?.let { CallLogic.view(req.store, it, me.id) })
    }
    h.on("call_history") { req ->
        val me = req.user
        val list = req.store.calls.values.filter { (it.caller == me.id || it.callee == me.id) }.onEach { CallLogic.settle(req.store, it) }.reversed()
        val size = req.pageSize(20); val p = Paged(list, req.page(), size)
        RemoteCallHistoryPage(p.items.map { c ->
            val peer = req.store.users[if (c.caller == me.id) c.callee else c.caller]
            RemoteCallRecord(c.roomId, peer?.let { RemoteCallPeer(it.id.toString(), it.nickname, req.store.url(it.avatar)) },
                if (c.caller == me.id) "outgoing" else "incoming", c.mode, c.state, c.createdAt, c.connectedAt, c.endedAt,
                c.activeSeconds(), c.billedMinutes, if (c.caller == me.id) c.pricePerMinute else 0.0, if (c.caller == me.id) c.charged else 0.0)
        }, p.total, p.currentPage, p.lastPage, size)
    }
}

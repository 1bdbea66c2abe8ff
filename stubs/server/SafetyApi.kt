// Stand-in for the app's own API server: safety reports and feedback with images, their records (revocable
// while pending) and the safety events sent back when a record is handled.
package standin

import com.obdavio.qinghuan.network.RemoteSafetyEvent
import com.obdavio.qinghuan.network.RemoteSafetyRecord
import com.obdavio.qinghuan.network.SafetyEventPage
import com.obdavio.qinghuan.network.SafetyRecordPage
import com.obdavio.qinghuan.network.SafetySubmitResult

internal fun remoteRecord(store: StandInStore, r: SafetyRecord, viewer: User): RemoteSafetyRecord {
    val reporter = store.users[r.userId]
    return RemoteSafetyRecord(r.id, r.clientRequestId, r.kind, r.targetLabel, r.category, r.status, dateTimeOf(r.createdAt), r.reply,
        r.contact, r.content, r.evidenceUrls.size, dateTimeOf(r.updatedAt), if (r.userId == viewer.id) "submitted" else "received",
        r.userId.toString(), reporter?.nickname ?: "", r.evidenceUrls.map { store.url(it) })
}

object SafetyLogic {
    /** Handles a record as the safety team would: a status (the app names "resolved") with a reply, and a notice for its author. */
    fun handle(store: StandInStore, recordId: String, status: String, reply: String) {
        val r = store.safetyRecords.firstOrNull { it.id == recordId } ?: throw ApiError("记录不存在")
        r.status = status; r.reply = reply; r.updatedAt = nowSeconds()
        store.notice(r.userId, "notice", if (r.kind == "report") "你的举报已处理" else "你的反馈已回复", sourceId = r.id, sourceType = "safety_record", sourceContent = reply)
    }

    /** A safety event for the reported user about report [r]: "report_received", or "report_revoked" once its reporter withdraws it. */
    fun notifyTarget(store: StandInStore, r: SafetyRecord, type: String) {
        val target = r.targetUserId ?: return
        if (r.kind != "report") return
        store.safetyEvents += SafetyEvent(store.newId("se"), target, type, r.id,
            if (type == "report_revoked") "一条与你相关的举报已由举报人撤销。" else "你收到一条新的举报记录。", nowSeconds())
    }
}

fun registerSafetyApi(h: MutableMap<String, Handler>) {
    h.on("submit_safety_report") { req ->
        val me = req.user; val rid = req.s("client_request_id", "request_id").ifEmpty { randomHex(8) }
        val target = req.store.user(req.s("target_user_id"))
        val category = req.s("category"); val content = req.s("content")
        if (category.isEmpty()) throw ApiError("请选择举报类型")
        if (content.length > 500) throw ApiError("举报内容不能超过500个字")
        val images = req.list("image_urls", "images").map { req.store.relative(it) }
        if (images.size > 9) throw ApiError("最多上传9张图片")
        val (r, _) = req.store.once("${me.id}:report:$rid:${req.s("target_id")}:$category:$content") {
            SafetyRecord(req.store.newId("sr"), me.id, rid, "report", target.nickname, target.id, req.s("target_id"), category, content, "", images, nowSeconds())
                .also { req.store.safetyRecords += it; SafetyLogic.notifyTarget(req.store, it, "report_received") }
        }
        SafetySubmitResult(remoteRecord(req.store, r, me))
    }
    h.on("submit_safety_feedback") { req ->
        val me = req.user
        val category = req.s("category"); val content = req.s("content")
        if (category.isEmpty()) throw ApiError("请选择反馈类型")
        if (content.isEmpty()) throw ApiError("请描述你遇到的问题")
        if (content.length > 500) throw ApiError("反馈内容不能超过500个字")
        val image = req.s("image_url").takeIf { it.isNotEmpty() }?.let { req.store.relative(it) }
        val r = SafetyRecord(req.store.newId("sr"), me.id, req.s("client_request_id", "request_id").ifEmpty { randomHex(8) }, "feedback",
            req.s("label").ifEmpty { category }, null, "", category, content, req.s("contact"), listOfNotNull(image), nowSeconds())
        req.store.safetyRecords += r
        SafetySubmitResult(remoteRecord(req.store, r, me))
    }
    h.on("safety_records") { req ->
        val me = req.user
        // The user's own reports and feedback, and the reports made against the user (direction "received").
        val mine = req.store.safetyRecords.filter { (it.userId == me.id || (it.kind == "report" && it.targetUserId == me.id)) && it.status != "revoked" }.reversed()
        val p = Paged(mine, req.page(), req.pageSize(50))
        SafetyRecordPage(p.items.map { remoteRecord(req.store, it, me) }, p.total, p.currentPage, p.lastPage,
            mine.count { it.kind == "report" }, mine.count { it.kind == "feedback" }, true)
    }
    h.on("safety_record") { req ->
        val me = req.user
        remoteRecord(req.store, req.store.safetyRecords.firstOrNull { it.id == req.s("id", "record_id") && it.userId == me.id } ?: throw ApiError("记录不存在"), me)
    }
    h.on("revoke_safety_record") { req ->
        val me = req.user
        val r = req.store.safetyRecords.firstOrNull { it.id == req.s("id", "record_id") && it.userId == me.id } ?: throw ApiError("记录不存在")
        val kind = req.s("kind"); if (kind.isNotEmpty() && kind != r.kind) throw ApiError("记录类型不符")
        if (r.status != "revoked") {
            if (r.status != "pending") throw ApiError("记录已处理，无法撤回")
            r.status = "revoked"; r.updatedAt = nowSeconds()
            SafetyLogic.notifyTarget(req.store, r, "report_revoked")
        }
        remoteRecord(req.store, r, me)
    }
    h.on("safety_events") { req ->
        val me = req.user
        val list = req.store.safetyEvents.filter { it.userId == me.id }.reversed()
        val p = Paged(list, req.page(), req.pageSize(20))
        SafetyEventPage(p.items.map { RemoteSafetyEvent(it.id, it.type, it.recordId, it.createdAt, it.summary, it.read) }, p.total, p.currentPage, p.lastPage, list.count { !it.read })
    }
    h.on("read_safety_event") { req ->
        val me = req.user
        val e = req.store.safetyEvents.firstOrNull { it.id == req.s("event_id") && it.userId == me.id } ?: throw ApiError("事件不存在")
        e.read = true
        Unit
    }
}

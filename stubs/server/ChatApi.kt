// Stand-in for the app's own API server: conversations, chat messages (text, media, gifts, call records) with
// reads, revokes and unread counts, the emoji catalog and the message-center notices.
package standin

import com.obdavio.qinghuan.network.ChatHistoryPage
import com.obdavio.qinghuan.network.ConversationPage
import com.obdavio.qinghuan.network.ConversationSettingMutationResult
import com.obdavio.qinghuan.network.EmojiPackageCatalog
import com.obdavio.qinghuan.network.MediaSendResult
import com.obdavio.qinghuan.network.MessageMutationResult
import com.obdavio.qinghuan.network.MessagePage
import com.obdavio.qinghuan.network.MessageSummary
import com.obdavio.qinghuan.network.ReadConversationResult
import com.obdavio.qinghuan.network.RemoteCenterMessage
import com.obdavio.qinghuan.network.RemoteChatMessage
import com.obdavio.qinghuan.network.RemoteChatMessageUpdate
import com.obdavio.qinghuan.network.RemoteConversation
import com.obdavio.qinghuan.network.RemoteConversationSetting
import com.obdavio.qinghuan.network.RemoteEmojiCategory
import com.obdavio.qinghuan.network.RemoteEmojiSticker
import com.obdavio.qinghuan.network.TextSendResult
import java.security.MessageDigest

const val TEXT = "TIMTextElem"
const val IMAGE = "TIMImageElem"
const val SOUND = "TIMSoundElem"
const val VIDEO = "TIMVideoFileElem"
const val CUSTOM = "TIMCustomElem"

/** A 1x1 PNG used for the built-in sticker images. */
internal val PIXEL_PNG: ByteArray = java.util.Base64.getDecoder().decode(
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")

object ChatLogic {
    fun send(store: StandInStore, from: User, to: User, type: String, content: String, mediaUrl: String, duration: Int,
             mime: String = "", size: Long = 0, gift: com.obdavio.qinghuan.network.RemoteGiftMessage? = null): Msg {
        val m = Msg(store.nextMessageId++, from.id, to.id, type, content, store.relative(mediaUrl), duration, nowSeconds(), mime, size, gift)
        m.version = ++store.messageVersion
        m.createdVersion = m.version
        store.messages[m.id] = m
        return m
    }

    /** Marks [peer]'s messages to [owner] read up to [through]; returns how many are still unread. */
    fun read(store: StandInStore, owner: Long, peer: Long, through: Long): Int {
        for (m in store.messages.values) if (m.from == peer && m.to == owner && !m.read && m.id <= through) {
            m.read = true; m.updatedAt = nowSeconds(); m.version = ++store.messageVersion
        }
        return store.messages.values.count { it.from == peer && it.to == owner && !it.read && it.status == "normal" }
    }
}

internal fun preview(m: Msg, viewer: Long): String = when {
    m.status == "revoked" -> if (m.from == viewer) "你撤回了一条消息" else "对方撤回了一条消息"
    m.type == IMAGE -> "[图片]"
    m.type == SOUND -> "[语音]"
    m.type == VIDEO -> "[视频]"
    m.gift != null -> "[礼物] ${m.gift.title}"
    else -> m.content
}

internal fun chatMessage(store: StandInStore, m: Msg, viewer: Long): RemoteChatMessage {
    val revoked = m.status == "revoked"
    // "sha256:" and the hex digest of what the message holds: the media file's bytes, else its text.
    val held = store.uploads[m.mediaUrl.removePrefix("uploads/")]?.bytes ?: m.content.toByteArray()
    val hash = if (revoked) "" else "sha256:" + MessageDigest.getInstance("SHA-256").digest(held).joinToString("") { "%02x".format(it) }
    return RemoteChatMessage(m.id.toString(), m.from.toString(), m.to.toString(), m.from == viewer, m.type,
        if (revoked) preview(m, viewer) else m.content, if (revoked) "" else store.url(m.mediaUrl), if (revoked) 0 else m.durationSeconds,
        m.status, m.read, m.createdAt, timeLabel(m.createdAt), hash, "\"${m.id}-${m.version}\"", if (revoked) "" else m.mimeType,
        if (revoked) 0 else m.sizeBytes, if (revoked) null else m.gift)
}

internal fun messageSummary(store: StandInStore, u: User): MessageSummary {
    fun last(kind: String) = store.notices.lastOrNull { it.userId == u.id && it.kind == kind }
    fun unread(kind: String) = store.notices.count { it.userId == u.id && it.kind == kind && !it.read }
    return MessageSummary(unread("review"), unread("notice"), unread("like"),
        last("review")?.content ?: "", last("review")?.let { timeLabel(it.createdAt) } ?: "",
        last("notice")?.content ?: "", last("notice")?.let { timeLabel(it.createdAt) } ?: "",
        last("like")?.content ?: "", last("like")?.let { timeLabel(it.createdAt) } ?: "")
}

/** Charges the sender [price] coins per message to the peer's revenue; returns (charged, remaining). */
private fun chargeMessage(store: StandInStore, from: User, to: User, price: Int): Pair<Double, Double> {
    if (price <= 0) return 0.0 to from.coins
    if (from.coins < price) throw ApiError("金币不足，请先充值")
    store.addCoins(from, -price.toDouble(), "私信 ${to.nickname}", "私信消费")
    store.addRevenue(to, price * 0.5, "${from.nickname} 的私信", "私信收益")
    return price.toDouble() to from.coins
}

private fun conversations(store: StandInStore, me: User): List<RemoteConversation> {
    val byPeer = LinkedHashMap<Long, Msg>()
    for (m in store.messages.values) if (m.from == me.id || m.to == me.id) byPeer[if (m.from == me.id) m.to else m.from] = m
    return byPeer.mapNotNull { (peerId, last) ->
        val peer = store.users[peerId] ?: return@mapNotNull null
        val st = store.convSettings[me.id to peerId] ?: ConvSetting()
        RemoteConversation(store.person(peer, me), st.remarkName, st.muted, st.pinned, preview(last, me.id), last.createdAt,
            timeLabel(last.createdAt), last.type, last.status, last.id.toString(),
            store.messages.values.count { it.from == peerId && it.to == me.id && !it.read && it.status == "normal" },
            intimacy(store, me.id, peerId) >= CLOSE_FRIEND_THRESHOLD, last.from == me.id)
    }.sortedWith(compareByDescending<RemoteConversation> { it.pinned }.thenByDescending { it.lastTimeSeconds })
}

/** The item's category is the notice's own kind ("review", "notice", "like"); the app titles "review" items by it. */
private fun centerMessage(store: StandInStore, n: Notice, viewer: User) = RemoteCenterMessage(n.id,
    n.kind, n.content, timeLabel(n.createdAt), n.read, n.personId?.let { store.users[it] }?.let { store.person(it, viewer) },
    n.sourceId, n.sourceType, store.url(n.sourceImage), n.sourceContent)

/** Notices of a category: "0" = system (tab "review" or "notice"), "1" = interactions. */
private fun noticesOf(store: StandInStore, u: User, category: String, tab: String?): List<Notice> = store.notices.filter {
    it.userId == u.id && if (category == "1") it.kind == "like" else it.kind != "like" && (tab.isNullOrEmpty() || it.kind == tab)
}

fun registerChatApi(h: MutableMap<String, Handler>) {
    h.on("chat_history") { req ->
        val me = req.user; val peer = req.store.user(req.s("peer_user_id", "peer_id", "person_id")).id
        val all = req.store.messages.values.filter { (it.from == me.id && it.to == peer) || (it.from == peer && it.to == me.id) }
        val before = req.str("before_id")?.trim()?.toLongOrNull()
        val older = if (before != null) all.filter { it.id < before } else all
        val page = older.takeLast(req.pageSize(20))
        val cursor = req.str("sync_cursor")?.trim()?.toLongOrNull()
        val changed = if (cursor != null) all.filter { it.version > cursor } else emptyList()
        ChatHistoryPage(page.map { chatMessage(req.store, it, me.id) }, all.size, older.size > page.size,
            if (older.size > page.size) page.firstOrNull()?.id?.toString() else null,
            changed.filter { it.createdVersion > cursor!! }.map { chatMessage(req.store, it, me.id) },
            changed.filter { it.createdVersion <= cursor!! }.map { RemoteChatMessageUpdate(it.id.toString(), it.status, it.read, it.updatedAt) },
            false, req.store.messageVersion.toString(), req.store.messageVersion.toString(), nowSeconds())
    }
    h.on("conversations") { req ->
        val list = conversations(req.store, req.user)
        ConversationPage(Paged(list, req.page(), req.pageSize(100)).items, list.size)
    }
    h.on("unread_summary") { req ->
        val me = req.user
        val chat = req.store.messages.values.count { it.to == me.id && !it.read && it.status == "normal" && (req.store.convSettings[me.id to it.from]?.muted != true) }
        val notices = req.store.notices.count { it.userId == me.id && !it.read }
        mapOf("chat_unread" to chat, "notice_unread" to notices, "total" to chat + notices)
    }
    h.on("conversation_setting") { req ->
        val me = req.user; val peer = req.store.user(req.s("peer_user_id", "peer_id")).id
        val st = req.store.convSettings[me.id to peer] ?: ConvSetting()
        RemoteConversationSetting(peer.toString(), st.remarkName, st.muted, st.pinned, st.updatedAt)
    }
    h.on("update_conversation_setting") { req ->
        val me = req.user; val peer = req.store.user(req.s("peer_user_id", "peer_id")).id; val rid = req.s("request_id")
        val (st, again) = req.store.once("${me.id}:conv_setting:$rid") {
            val st = req.store.convSettings.getOrPut(me.id to peer) { ConvSetting() }
            req.str("remark_name")?.let { if (it.length > 20) throw ApiError("备注不能超过20个字"); st.remarkName = it.trim() }
            if (req.body.has("muted") && !req.body.get("muted").isJsonNull) st.muted = req.bool("muted")
            if (req.body.has("pinned") && !req.body.get("pinned").isJsonNull) st.pinned = req.bool("pinned")
            st.updatedAt = nowSeconds()
            RemoteConversationSetting(peer.toString(), st.remarkName, st.muted, st.pinned, st.updatedAt)
        }
        ConversationSettingMutationResult(rid, again, st)
    }
    h.on("read_conversation") { req ->
        val me = req.user; val peer = req.store.user(req.s("peer_user_id", "peer_id")).id; val rid = req.s("request_id")
        val through = req.s("through_message_id", "read_through_message_id").toLongOrNull() ?: Long.MAX_VALUE
        val (unread, again) = req.store.once("${me.id}:read:$rid") { ChatLogic.read(req.store, me.id, peer, through) }
        val last = req.store.messages.values.lastOrNull { it.from == peer && it.to == me.id && it.read }?.id?.toString() ?: ""
        ReadConversationResult(rid, again, peer.toString(), req.s("through_message_id", "read_through_message_id").ifEmpty { last }, unread, nowSeconds())
    }
    h.on("send_text") { req ->
        val me = req.user; val to = req.store.user(req.s("target_user_id", "peer_user_id")); val rid = req.s("request_id")
        val text = req.str("text", "content")?.trim() ?: ""
        if (text.isEmpty()) throw ApiError("消息不能为空")
        if (text.length > 1000) throw ApiError("消息不能超过1000个字")
        if (to.id == me.id) throw ApiError("不能给自己发消息")
        if (req.store.isBlocked(to.id, me.id)) throw ApiError("对方已将你拉黑，消息无法送达")
        if (req.store.isBlocked(me.id, to.id)) throw ApiError("你已将对方拉黑")
        val (r, again) = req.store.once("${me.id}:send:$rid") {
            val (charged, left) = chargeMessage(req.store, me, to, to.messageCharge)
            Triple(ChatLogic.send(req.store, me, to, TEXT, text, "", 0).id, charged, left)
        }
        TextSendResult(rid, again, r.second, r.third, chatMessage(req.store, req.store.messages[r.first]!!, me.id))
    }
    h.on("send_media") { req ->
        val me = req.user; val to = req.store.user(req.s("target_user_id", "peer_user_id")); val rid = req.s("request_id")
        val type = when (req.s("type", "media_type").lowercase()) {
            "image", "timimageelem" -> IMAGE; "voice", "audio", "sound", "timsoundelem" -> SOUND; "video", "timvideofileelem" -> VIDEO
            else -> throw ApiError("不支持的消息类型")
        }
        val url = req.store.relative(req.s("media_url", "url"))
        val upload = req.store.uploads[url.removePrefix("uploads/")] ?: throw ApiError("文件不存在，请重新上传")
        val duration = req.int("duration_seconds")
        if (type == SOUND && duration !in 1..60) throw ApiError("语音时长需在1-60秒之间")
        if (req.store.isBlocked(to.id, me.id)) throw ApiError("对方已将你拉黑，消息无法送达")
        val (r, again) = req.store.once("${me.id}:send:$rid") {
            val (charged, left) = chargeMessage(req.store, me, to, to.messageCharge)
            Triple(ChatLogic.send(req.store, me, to, type, "", url, if (type == IMAGE) 0 else duration, upload.contentType, upload.bytes.size.toLong()).id, charged, left)
        }
        MediaSendResult(rid, again, r.second, r.third, chatMessage(req.store, req.store.messages[r.first]!!, me.id))
    }
    h.on("revoke_chat_message") { req ->
        val me = req.user
        val m = req.store.messages[req.s("message_id").toLongOrNull() ?: -1] ?: throw ApiError("消息不存在")
        if (m.from != me.id) throw ApiError("只能撤回自己发送的消息")
        if (req.s("peer_user_id").let { it.isNotEmpty() && it != m.to.toString() }) throw ApiError("消息不存在")
        if (m.gift != null) throw ApiError("礼物消息不能撤回")
        if (m.status != "revoked") {
            if (nowSeconds() - m.createdAt > 120) throw ApiError("超过2分钟的消息不能撤回")
            m.status = "revoked"; m.updatedAt = nowSeconds(); m.version = ++req.store.messageVersion
        }
        RemoteChatMessageUpdate(m.id.toString(), m.status, m.read, m.updatedAt)
    }
    h.on("emoji_package_catalog") { req ->
        req.user
        val names = listOf("hello" to "你好", "love" to "比心", "laugh" to "大笑", "cry" to "哭哭", "ok" to "好的", "bye" to "再见")
        for ((k, _) in names) req.store.uploads.getOrPut("sticker_$k.png") { UploadPart("sticker_$k.png", "image/png", PIXEL_PNG) }
        EmojiPackageCatalog(1, listOf(RemoteEmojiCategory("default", "默认", req.url("uploads/sticker_hello.png"),
            names.map { (k, n) -> RemoteEmojiSticker(k, n, req.url("uploads/sticker_$k.png")) })))
    }

    // ---- message center ----
    h.on("center_messages") { req ->
        val me = req.user; val cat = req.s("category").ifEmpty { "0" }
        val list = noticesOf(req.store, me, cat, req.str("tab")).sortedByDescending { it.createdAt }
        val p = Paged(list, req.page(), req.pageSize(20))
        MessagePage(p.items.map { centerMessage(req.store, it, me) }, p.total, p.currentPage, p.lastPage, list.count { !it.read })
    }
    h.on("message_summary") { req -> messageSummary(req.store, req.user) }
    h.on("read_center_message") { req ->
        val me = req.user; val id = req.s("message_id", "id")
        val n = req.store.notices.firstOrNull { it.id == id && it.userId == me.id } ?: throw ApiError("消息不存在")
        n.read = true
        MessageMutationResult(messageSummary(req.store, me))
    }
    h.on("read_all_center_messages") { req ->
        val me = req.user; val scope = req.s("scope").ifEmpty { "all" }
        var n = 0
        req.store.notices.filter { it.userId == me.id && !it.read && (scope == "all" || it.kind == scope) }.forEach { it.read = true; n++ }
        if (scope == "all") req.store.messages.values.filter { it.to == me.id && !it.read }.forEach { it.read = true; it.updatedAt = nowSeconds(); it.version = ++req.store.messageVersion }
        MessageMutationResult(messageSummary(req.store, me))
    }
    h.on("clear_center_messages") { req ->
        val me = req.user
        val gone = noticesOf(req.store, me, req.s("category").ifEmpty { "0" }, req.str("tab")).toSet()
        req.store.notices.removeAll(gone)
        MessageMutationResult(messageSummary(req.store, me), gone.size)
    }
}

// Stand-in for the app's own API server: people (other users on the server), recommendations, search, speed
// match, nearby, the daily encounter quota, greetings, follows/fans/visitors, guard relationships and blacklist.
package standin

import com.obdavio.qinghuan.network.BlacklistPage
import com.obdavio.qinghuan.network.BlockResult
import com.obdavio.qinghuan.network.CloseFriendPage
import com.obdavio.qinghuan.network.EncounterConsumeResult
import com.obdavio.qinghuan.network.EncounterQuotaStatus
import com.obdavio.qinghuan.network.FollowResult
import com.obdavio.qinghuan.network.NearbyPage
import com.obdavio.qinghuan.network.PeoplePage
import com.obdavio.qinghuan.network.RecommendationMutationResult
import com.obdavio.qinghuan.network.RecommendationStatus
import com.obdavio.qinghuan.network.RemoteBlacklistEntry
import com.obdavio.qinghuan.network.RemoteCloseFriend
import com.obdavio.qinghuan.network.RemoteCurrentIntimacyLevel
import com.obdavio.qinghuan.network.RemoteGuardPage
import com.obdavio.qinghuan.network.RemoteGuardPeer
import com.obdavio.qinghuan.network.RemoteGuardRelationship
import com.obdavio.qinghuan.network.RemoteIntimacyLevel
import com.obdavio.qinghuan.network.RemoteNearbyPerson
import com.obdavio.qinghuan.network.RemoteRelationshipStatus
import com.obdavio.qinghuan.network.RemoteSocialEntry
import com.obdavio.qinghuan.network.SpeedMatchResult

internal val LEVELS = listOf(
    RemoteIntimacyLevel(1, "初识", "", 0.0, 10.0, false),
    RemoteIntimacyLevel(2, "熟悉", "", 10.0, 50.0, false),
    RemoteIntimacyLevel(3, "知己", "", 50.0, 200.0, true),
    RemoteIntimacyLevel(4, "挚友", "", 200.0, 1000.0, true),
    RemoteIntimacyLevel(5, "灵魂伴侣", "", 1000.0, 1000000.0, true),
)
internal const val CLOSE_FRIEND_THRESHOLD = 50.0

/** Intimacy between two users: the coins of gifts between them plus one point per chat message. */
internal fun intimacy(store: StandInStore, a: Long, b: Long): Double {
    var v = 0.0
    for (m in store.messages.values) if ((m.from == a && m.to == b) || (m.from == b && m.to == a)) v += m.gift?.totalCost ?: 1.0
    return v
}
internal fun levelOf(v: Double) = LEVELS.last { v >= it.minValue }

/** Users a viewer may see: set up, not the viewer, not blocked either way, not cancelled. */
internal fun visiblePeople(store: StandInStore, viewer: User): List<User> = store.users.values.filter {
    it.id != viewer.id && it.profileSetup && it.status == "normal" && !store.isBlocked(viewer.id, it.id) && !store.isBlocked(it.id, viewer.id)
}

private fun distanceMeters(a: User, b: User): Int? {
    val la1 = a.latitude ?: return null; val lo1 = a.longitude ?: return null
    val la2 = b.latitude ?: return null; val lo2 = b.longitude ?: return null
    val r = 6371000.0; val dLa = Math.toRadians(la2 - la1); val dLo = Math.toRadians(lo2 - lo1)
    val h = Math.sin(dLa / 2).let { it * it } + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dLo / 2).let { it * it }
    return (2 * r * Math.asin(Math.sqrt(h))).toInt()
}

internal fun quota(store: StandInStore, u: User): EncounterQuotaStatus {
    val day = dayOf(nowSeconds())
    val used = store.encounterUse[u.id to day]?.size ?: 0
    val limit = store.encounterDailyLimit
    return EncounterQuotaStatus(day, u.vip, u.vip, limit, used, if (u.vip) limit else (limit - used).coerceAtLeast(0))
}

private fun socialPage(store: StandInStore, viewer: User, entries: List<RemoteSocialEntry>, req: Req, visitors: Boolean): Map<String, Any?> {
    val p = Paged(entries, req.page(), req.pageSize(20))
    return linkedMapOf("entries" to p.items, "total" to p.total, "current_page" to p.currentPage, "last_page" to p.lastPage,
        "viewer_vip" to viewer.vip, "page" to p.currentPage, "page_count" to p.lastPage,
        "visitors_unlocked" to (if (visitors) viewer.vip else null), "total_visitors" to (if (visitors) p.total else null))
}

private fun mask(name: String) = if (name.isEmpty()) "*" else name.first() + "**"

private fun relationship(store: StandInStore, me: User, peer: User): RemoteRelationshipStatus {
    val v = intimacy(store, me.id, peer.id); val l = levelOf(v)
    val progress = ((v - l.minValue) / (l.maxValue - l.minValue)).coerceIn(0.0, 1.0)
    return RemoteRelationshipStatus(peer.id.toString(), store.isBlocked(me.id, peer.id), store.isBlocked(peer.id, me.id), v,
        RemoteCurrentIntimacyLevel(l.level, l.levelName, l.icon, l.minValue, l.maxValue, progress, v >= CLOSE_FRIEND_THRESHOLD),
        LEVELS, CLOSE_FRIEND_THRESHOLD, 3, "知己", nowSeconds(), 60)
}

fun registerPeopleApi(h: MutableMap<String, Handler>) {
    h.on("person_detail") { req ->
        val me = req.user; val p = req.store.user(req.s("person_id", "user_id", "id"))
        if (p.status != "normal") throw ApiError("该用户已注销")
        if (req.store.isBlocked(p.id, me.id)) throw ApiError("对方已将你拉黑")
        if (p.id != me.id) req.store.visits += Triple(me.id, p.id, nowSeconds())
        req.store.person(p, me)
    }
    h.on("search_people") { req ->
        val me = req.user; val q = req.s("query", "keyword")
        if (q.isEmpty()) throw ApiError("请输入搜索内容")
        val found = visiblePeople(req.store, me).filter { it.nickname.contains(q, true) || it.id.toString() == q }
        val p = Paged(found, req.page(), req.pageSize(50))
        PeoplePage(p.items.map { req.store.person(it, me) }, p.total, p.currentPage, p.lastPage)
    }
    h.on("recommendations") { req ->
        val me = req.user; val route = req.s("route", "tab", "kind").uppercase().ifEmpty { "ALL" }
        var list = visiblePeople(req.store, me)
        list = when (route) {
            "FEATURED", "GODDESS" -> list.filter { it.featured || it.gender == "female" }
            "NEARBY", "CITY" -> list.filter { me.city.isNotEmpty() && it.city == me.city && !it.hideCity }
            else -> list
        }
        list = list.sortedWith(compareByDescending<User> { req.store.visibleOnline(it, me) }.thenByDescending { it.featured }.thenByDescending { it.lastActiveSeconds })
        val p = Paged(list, req.page(), req.pageSize(20))
        PeoplePage(p.items.map { req.store.person(it, me) }, p.total, p.currentPage, p.lastPage)
    }
    h.on("nearby") { req ->
        val me = req.user
        val list = visiblePeople(req.store, me).filter { !it.hideCity && me.city.isNotEmpty() && it.city == me.city }
            .map { it to distanceMeters(me, it) }.sortedBy { it.second ?: Int.MAX_VALUE }
        val p = Paged(list, req.page(), req.pageSize(20))
        // A person whose position is not known counts as the farthest, here and in the app's order; the label shows the city.
        NearbyPage(p.items.map { (u, d) ->
            RemoteNearbyPerson(req.store.person(u, me), d ?: Int.MAX_VALUE, when { d == null -> u.city; d < 1000 -> "${d}m"; else -> "%.1fkm".format(d / 1000.0) })
        }, p.total, p.currentPage, p.lastPage, 1800, 300, 100, me.latitude != null && !me.hideCity)
    }
    h.on("speed_match") { req ->
        val me = req.user; val mode = req.s("mode").uppercase()
        if (mode.isNotEmpty() && mode !in setOf("VOICE", "VIDEO")) throw ApiError("匹配模式无效")
        val online = visiblePeople(req.store, me).filter { req.store.visibleOnline(it, me) }
        val candidates = online.filter { req.store.recommendationDismissed[me.id to it.id.toString()] == null }
        if (candidates.isEmpty()) throw ApiError("暂时没有匹配到在线的人，请稍后再试")
        SpeedMatchResult(req.store.person(candidates[randomInt(candidates.size)], me), online.size)
    }
    h.on("recommendation_status") { req ->
        val me = req.user; val t = req.s("target_user_id", "person_id")
        RecommendationStatus(t, req.store.recommendationDismissed.containsKey(me.id to t),
            req.store.recommendationDismissed.keys.count { it.first == me.id }, req.store.recommendationDismissed[me.id to t] ?: 0)
    }
    h.on("dismiss_recommendation") { req ->
        val me = req.user; val t = req.s("target_user_id", "person_id"); req.store.user(t)
        val (at, again) = req.store.once("${me.id}:dismiss_rec:${req.s("request_id")}") { nowSeconds().also { req.store.recommendationDismissed[me.id to t] = it } }
        RecommendationMutationResult(req.s("request_id"), again, RecommendationStatus(t, true, req.store.recommendationDismissed.keys.count { it.first == me.id }, at))
    }
    h.on("encounter_quota") { req -> quota(req.store, req.user) }
    h.on("consume_encounter") { req ->
        val me = req.user; val t = req.s("target_user_id"); val rid = req.s("request_id")
        req.store.user(t)
        val (allowed, again) = req.store.once("${me.id}:encounter:$rid") {
            val used = req.store.encounterUse.getOrPut(me.id to dayOf(nowSeconds())) { linkedSetOf() }
            when {
                t in used -> true
                me.vip || used.size < req.store.encounterDailyLimit -> { used += t; true }
                else -> false
            }
        }
        EncounterConsumeResult(rid, again, allowed, t, quota(req.store, me))
    }

    // ---- greetings ----
    h.on("sollatix_status") { req ->
        val me = req.user; val t = req.store.user(req.s("target_user_id", "person_id"))
        mapOf("target_user_id" to t.id.toString(), "already_accosted" to req.store.greeted.containsKey(me.id to t.id))
    }
    h.on("send_sollatix_greeting_for_session") { req ->
        val me = req.user
        req.obj("session_proof")?.let { p ->
            val owner = (p.get("owner_user_id") ?: p.get("user_id"))?.asString?.toLongOrNull()
            val token = (p.get("session_token") ?: p.get("token"))?.takeIf { !it.isJsonNull }?.asString
            if ((owner != null && owner != me.id) || (token != null && token != req.token)) throw Unauthorized()
        }
        val t = req.store.user(req.s("target_user_id", "person_id")); val rid = req.s("request_id")
        if (t.id == me.id) throw ApiError("不能和自己打招呼")
        if (req.store.isBlocked(t.id, me.id)) throw ApiError("对方已将你拉黑")
        val (ids, again) = req.store.once("${me.id}:greet:$rid") {
            if (req.store.greeted.containsKey(me.id to t.id)) throw ApiError("你已经和TA打过招呼了")
            val s = sollatixSettings(req.store, me)
            val sent = mutableListOf<Msg>()
            sent += ChatLogic.send(req.store, me, t, TEXT, me.greetingText.ifEmpty { s.defaultGreeting }, "", 0)
            s.effectiveImage?.let { sent += ChatLogic.send(req.store, me, t, IMAGE, "", it.url, 0) }
            s.effectiveVoice?.let { sent += ChatLogic.send(req.store, me, t, SOUND, "", it.url, it.durationSeconds ?: 0) }
            req.store.greeted[me.id to t.id] = nowSeconds()
            sent.map { it.id }
        }
        val msgs = ids.mapNotNull { req.store.messages[it] }.map { chatMessage(req.store, it, me.id) }
        mapOf("request_id" to rid, "already_processed" to again, "target_user_id" to t.id.toString(), "messages" to msgs)
    }

    // ---- follows, visitors, guards, blacklist ----
    h.on("toggle_follow") { req ->
        val me = req.user; val t = req.store.user(req.s("person_id", "user_id", "target_user_id"))
        if (t.id == me.id) throw ApiError("不能关注自己")
        val key = me.id to t.id
        if (req.store.follows.remove(key) == null) {
            if (req.store.isBlocked(t.id, me.id)) throw ApiError("对方已将你拉黑")
            req.store.follows[key] = nowSeconds()
            req.store.notice(t.id, "like", "${me.nickname} 关注了你", me.id, me.id.toString(), "follow")
        }
        FollowResult(req.store.follows(me.id, t.id), req.store.follows(me.id, t.id) && req.store.follows(t.id, me.id),
            req.store.followCount(me.id), req.store.fansCount(me.id), req.store.fansCount(t.id))
    }
    fun entries(req: Req, pairs: List<Pair<Long, Long>>, locked: Boolean): List<RemoteSocialEntry> = pairs.mapNotNull { (id, at) ->
        val u = req.store.users[id] ?: return@mapNotNull null
        val p = req.store.person(u, req.user)
        RemoteSocialEntry("${u.id}_$at", if (locked) null else p, locked, timeLabel(at), p.followed, p.mutualFollow,
            if (locked) mask(u.nickname) else "", if (locked) "" else req.store.url(u.avatar))
    }
    h.on("following") { req ->
        val me = req.user
        socialPage(req.store, me, entries(req, req.store.follows.entries.filter { it.key.first == me.id }.sortedByDescending { it.value }.map { it.key.second to it.value }, false), req, false)
    }
    h.on("fans") { req ->
        val me = req.user
        socialPage(req.store, me, entries(req, req.store.follows.entries.filter { it.key.second == me.id }.sortedByDescending { it.value }.map { it.key.first to it.value }, false), req, false)
    }
    h.on("visitors") { req ->
        val me = req.user
        val latest = req.store.visits.filter { it.second == me.id }.groupBy { it.first }.map { (v, l) -> v to l.maxOf { it.third } }.sortedByDescending { it.second }
        socialPage(req.store, me, entries(req, latest, !me.vip), req, true)
    }
    h.on("guard_relationships") { req ->
        // The app sends show_guarding_me=true for its 我守护 tab: the people I guard, those I gave gifts to.
        val me = req.user; val iGuard = req.bool("show_guarding_me", "guarding_me")
        val peers = req.store.messages.values.filter { it.gift != null && if (iGuard) it.from == me.id else it.to == me.id }
            .groupBy { if (iGuard) it.to else it.from }
        val list = peers.map { (pid, msgs) ->
            val p = req.store.user(pid); val v = intimacy(req.store, me.id, pid); val l = levelOf(v); val since = msgs.minOf { it.createdAt }
            RemoteGuardRelationship("g${minOf(me.id, pid)}_${maxOf(me.id, pid)}", RemoteGuardPeer(p.id.toString(), p.nickname, req.store.url(p.avatar)),
                ((nowSeconds() - since) / 86400).toInt() + 1, v, l.level, l.levelName, since)
        }.sortedByDescending { it.intimacyValue }
        val size = req.pageSize(20); val p = Paged(list, req.page(), size)
        RemoteGuardPage(p.items, p.total, p.currentPage, p.lastPage, size)
    }
    h.on("relationship_status") { req -> relationship(req.store, req.user, req.store.user(req.s("peer_id", "peer_user_id", "target_user_id"))) }
    h.on("close_friends") { req ->
        val me = req.user
        val peers = req.store.messages.values.filter { it.from == me.id || it.to == me.id }.map { if (it.from == me.id) it.to else it.from }.distinct()
        val list = peers.mapNotNull { pid -> req.store.users[pid]?.let { it to intimacy(req.store, me.id, pid) } }.filter { it.second >= CLOSE_FRIEND_THRESHOLD }
            .sortedByDescending { it.second }
            .map { (u, v) -> val l = levelOf(v); RemoteCloseFriend(req.store.person(u, me), v, l.level, l.levelName, timeLabel(req.store.messages.values.last { m -> (m.from == u.id || m.to == u.id) }.createdAt)) }
        val p = Paged(list, req.page(), req.pageSize(20))
        CloseFriendPage(p.items, p.total, p.currentPage, p.lastPage)
    }
    h.on("blacklist") { req ->
        val me = req.user
        val list = req.store.blocks.entries.filter { it.key.first == me.id }.sortedByDescending { it.value }
            .mapNotNull { e -> req.store.users[e.key.second]?.let { RemoteBlacklistEntry("b${it.id}", req.store.person(it, me), timeLabel(e.value)) } }
        val p = Paged(list, req.page(), req.pageSize(20))
        BlacklistPage(p.items, p.total, p.currentPage, p.lastPage)
    }
    h.on("toggle_block") { req ->
        val me = req.user; val t = req.store.user(req.s("user_id", "person_id", "target_user_id"))
        if (t.id == me.id) throw ApiError("不能拉黑自己")
        val key = me.id to t.id
        if (req.store.blocks.remove(key) == null) {
            req.store.blocks[key] = nowSeconds()
            req.store.follows.remove(me.id to t.id); req.store.follows.remove(t.id to me.id)
        }
        BlockResult(req.store.isBlocked(me.id, t.id), req.store.blocks.keys.count { it.first == me.id })
    }
}

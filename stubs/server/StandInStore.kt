// Stand-in for the app's own API server: the in-memory store (users, sessions, relations, content, money, calls)
// and the small Kotlin API that tests and the start harness use to seed and inspect it.
package standin

import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.RemoteAssetLog
import com.obdavio.qinghuan.network.RemoteNotificationSetting
import com.obdavio.qinghuan.network.RemotePerson
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class User(val id: Long) {
    var mobile = ""
    var password: String? = null
    var nickname = ""
    var pendingNickname = ""
    var avatar = ""
    var pendingAvatar = ""
    var avatarReviewStatus: String? = null
    var bio = ""
    var pendingBio: String? = null
    var bioReviewStatus: String? = null
    var birthday = ""
    var gender = ""
    var city = ""
    var latitude: Double? = null
    var longitude: Double? = null
    var hometown = ""
    var height = ""
    var weight = ""
    var education = ""
    var job = ""
    var emotion = ""
    var interests = mutableListOf<String>()
    var tags = mutableListOf<String>()
    var online = false
    var featured = false
    var lastActiveSeconds = 0L
    var vip = false
    var vipExpiresAt: String? = null
    var coins = 0.0
    var revenue = 0.0
    var totalRevenue = 0.0
    var realNameStatus = "not_submitted"
    var realName = ""
    var idCardNo = ""
    var realPersonStatus = "not_submitted"
    var realPersonPath = ""
    var hideCity = false
    var privacyUpdated = 0L
    var teenager = false
    var teenagerPin = ""
    var teenagerUpdated = 0L
    var teenagerFailed = 0
    var teenagerLockedUntil = 0L
    var stealth = false
    val hiddenUserIds = linkedSetOf<String>()
    var messageCharge = 0
    var voiceCharge = 30
    var videoCharge = 60
    var greetingText = ""
    var greetingReview: Map<String, Any?>? = null
    var notification = RemoteNotificationSetting(true, true, true, true, true, true, 0)
    var inviteCode = ""
    var invitedBy: Long? = null
    var createdAtSeconds = nowSeconds()
    var cancellation: MutableMap<String, Any?>? = null
    var status = "normal"
    var alipayAccount = ""
    var alipayName = ""
    var profileSetup = false
    val quickPhrases = mutableListOf("你好呀", "在吗？", "很高兴认识你")

    val age: Int get() = birthday.take(4).toIntOrNull()?.let { y ->
        val cal = java.util.Calendar.getInstance(); (cal.get(java.util.Calendar.YEAR) - y).coerceIn(0, 120)
    } ?: 0
}

class Session(
    val id: String, val token: String, val userId: Long, val deviceName: String, val platform: String,
    val appVersion: String, val createdAtSeconds: Long, var lastActiveAtSeconds: Long, var status: String = "active",
    val installationId: String = "",
)

class Photo(val id: String, val userId: Long, val url: String, var cover: Boolean, var status: String, val createdAt: Long) {
    val likes = linkedSetOf<Long>()
}

class Post(val id: String, val userId: Long, val content: String, val images: List<String>, val createdAt: Long) {
    val likes = linkedSetOf<Long>()
}

class Msg(
    val id: Long, val from: Long, val to: Long, val type: String, val content: String, val mediaUrl: String,
    val durationSeconds: Int, val createdAt: Long, val mimeType: String = "", val sizeBytes: Long = 0,
    val gift: com.obdavio.qinghuan.network.RemoteGiftMessage? = null,
) {
    var status = "normal"
    var read = false
    var updatedAt = createdAt
    var version = 0L
    /** The store's message version when this message was made (sync cursors compare against it). */
    var createdVersion = 0L
}

class ConvSetting(var remarkName: String = "", var muted: Boolean = false, var pinned: Boolean = false, var updatedAt: Long = 0)

class Notice(
    val id: String, val userId: Long, val kind: String, val content: String, val createdAt: Long,
    val personId: Long? = null, val sourceId: String = "", val sourceType: String = "", val sourceImage: String = "", val sourceContent: String = "",
) { var read = false }

class CoinLog(val id: String, val userId: Long, val amount: Double, val memo: String, val title: String, val createdAt: Long, val account: String = "coin")

class Order(val orderNo: String, val userId: Long, val planId: String, val provider: String, val amount: Double, val coins: Int, val requestId: String, val createdAt: Long) {
    var status = "unpaid"
}

class SafetyRecord(
    val id: String, val userId: Long, val clientRequestId: String, val kind: String, val targetLabel: String,
    val targetUserId: Long?, val targetId: String, val category: String, val content: String, val contact: String,
    val evidenceUrls: List<String>, val createdAt: Long,
) { var status = "pending"; var reply = ""; var updatedAt = createdAt }

class SafetyEvent(val id: String, val userId: Long, val type: String, val recordId: String, val summary: String, val createdAt: Long) { var read = false }

class Withdrawal(val id: String, val userId: Long, val points: Double, val amount: Double, val createdAt: Long) { var status = "pending" }

class CallRec(val roomId: String, val caller: Long, val callee: Long, val mode: String, val pricePerMinute: Double, val createdAt: Long) {
    var state = "calling"
    var acceptedAt = 0L
    var connectedAt = 0L
    var endedAt = 0L
    var endReason = ""
    var billedMinutes = 0
    var charged = 0.0
    var lastHeartbeat = createdAt
    val ended get() = endedAt > 0
    fun activeSeconds(now: Long = nowSeconds()): Int = if (connectedAt == 0L) 0 else ((if (endedAt > 0) endedAt else now) - connectedAt).toInt().coerceAtLeast(0)
}

/** The update package and the version the server announces. */
class UpdateConfig {
    var latestVersionCode = 9
    var latestVersionName = "1.1.0"
    var forceUpdate = false
    var releaseNotes = "修复已知问题，提升稳定性。"
    var fileName = "qinghuan-1.1.0.apk"
    /** Overrides the announced download URL (default: https://<host>:<https port>/update/<fileName> on this server). */
    var downloadUrl: String? = null
    var bytes: ByteArray = ByteArray(0)
    /** When set, GET /update/... serves these bytes instead of [bytes] (to try a package whose digest does not match). */
    var servedOverride: ByteArray? = null
    fun servedBytes(): ByteArray = servedOverride ?: bytes
    fun sha256(): String = if (bytes.isEmpty()) "" else MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

fun nowSeconds(): Long = System.currentTimeMillis() / 1000

private val rng = SecureRandom()
fun randomHex(bytes: Int): String = ByteArray(bytes).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }
fun randomInt(bound: Int): Int = rng.nextInt(bound)

fun dayOf(seconds: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date(seconds * 1000))
fun dateTimeOf(seconds: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date(seconds * 1000))
fun timeLabel(seconds: Long, now: Long = nowSeconds()): String {
    val d = now - seconds
    return when {
        d < 60 -> "刚刚"
        d < 3600 -> "${d / 60}分钟前"
        d < 86400 -> "${d / 3600}小时前"
        else -> SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date(seconds * 1000))
    }
}

class StandInStore {
    @Volatile var baseUrl = ""
    private var nextUserId = 10001L
    private var nextId = 1L
    fun newId(prefix: String = ""): String = prefix + (nextId++)
    var nextMessageId = 1L

    val users = LinkedHashMap<Long, User>()
    val sessions = LinkedHashMap<String, Session>()
    val smsCodes = HashMap<String, String>()
    val smsSentAt = HashMap<String, Long>()
    val uploads = HashMap<String, UploadPart>()
    val follows = LinkedHashMap<Pair<Long, Long>, Long>()
    val visits = mutableListOf<Triple<Long, Long, Long>>()
    val blocks = LinkedHashMap<Pair<Long, Long>, Long>()
    val photos = LinkedHashMap<String, Photo>()
    val posts = LinkedHashMap<String, Post>()
    val dismissedPosts = HashMap<Long, MutableSet<String>>()
    val comments = mutableListOf<Comment>()
    val messages = LinkedHashMap<Long, Msg>()
    var messageVersion = 0L
    val convSettings = HashMap<Pair<Long, Long>, ConvSetting>()
    val notices = mutableListOf<Notice>()
    val greeted = HashMap<Pair<Long, Long>, Long>()
    val encounterUse = HashMap<Pair<Long, String>, MutableSet<String>>()
    /** Daily encounter swipes for non-VIP users (settable by tests). */
    @Volatile var encounterDailyLimit = 10
    val recommendationDismissed = HashMap<Pair<Long, String>, Long>()
    val coinLogs = mutableListOf<CoinLog>()
    val orders = LinkedHashMap<String, Order>()
    val checkins = HashMap<Long, MutableMap<String, Int>>()
    val withdrawals = mutableListOf<Withdrawal>()
    val inviteIncomes = mutableListOf<CoinLog>()
    val bindRecords = mutableListOf<MutableMap<String, Any?>>()
    val giftSends = HashMap<String, Any>()
    val alipayStates = HashMap<String, Long>()
    val safetyRecords = mutableListOf<SafetyRecord>()
    val safetyEvents = mutableListOf<SafetyEvent>()
    val calls = LinkedHashMap<String, CallRec>()
    val oneClickTokens = HashMap<String, String>()
    val processed = HashMap<String, Any?>()
    val rechargeWarning = HashMap<Long, MutableMap<String, Any?>>()
    val update = UpdateConfig()

    // ---- lookups -----------------------------------------------------------------------------

    fun userForToken(token: String?): User? {
        val s = sessions[token ?: return null] ?: return null
        if (s.status != "active") return null
        val u = users[s.userId] ?: return null
        if (u.status == "cancelled") return null
        s.lastActiveAtSeconds = nowSeconds()
        u.lastActiveSeconds = s.lastActiveAtSeconds
        return u
    }

    fun user(id: Long): User = users[id] ?: throw ApiError("用户不存在")
    fun user(id: String): User = id.trim().toLongOrNull()?.let { users[it] } ?: throw ApiError("用户不存在")
    fun userByMobile(mobile: String): User? = users.values.firstOrNull { it.mobile == mobile && it.status != "cancelled" }

    fun createUser(mobile: String = ""): User {
        val u = User(nextUserId++)
        u.mobile = mobile
        do { u.inviteCode = (10000000 + randomInt(90000000)).toString() } while (users.values.any { it.inviteCode == u.inviteCode })
        users[u.id] = u
        return u
    }

    /** One session per device: a new sign-in from the same installation replaces that device's older session. */
    fun newSession(u: User, deviceName: String = "Android", platform: String = "android", appVersion: String = "1.1.0", installationId: String = ""): Session {
        val now = nowSeconds()
        if (installationId.isNotEmpty()) sessions.values.filter { it.userId == u.id && it.installationId == installationId && it.status == "active" }.forEach { it.status = "replaced" }
        val s = Session("s" + randomHex(8), randomHex(24), u.id, deviceName, platform, appVersion, now, now, "active", installationId)
        sessions[s.token] = s
        u.online = true
        u.lastActiveSeconds = now
        return s
    }

    /** Runs [block] once per key; a second request with the same key gets the stored answer (alreadyProcessed). */
    fun <T> once(key: String, block: () -> T): Pair<T, Boolean> {
        if (key.endsWith(":")) return block() to false // no request id: nothing to replay
        @Suppress("UNCHECKED_CAST")
        if (processed.containsKey(key)) return (processed[key] as T) to true
        val v = block(); processed[key] = v; return v to false
    }

    fun isBlocked(a: Long, b: Long) = blocks.containsKey(a to b)
    fun follows(a: Long, b: Long) = follows.containsKey(a to b)
    fun followCount(id: Long) = follows.keys.count { it.first == id }
    fun fansCount(id: Long) = follows.keys.count { it.second == id }
    fun visitorCount(id: Long) = visits.filter { it.second == id }.map { it.first }.distinct().size

    fun coverPhoto(u: User): Photo? = photos.values.filter { it.userId == u.id && it.status != "rejected" }.let { ps -> ps.firstOrNull { it.cover } ?: ps.firstOrNull() }
    /** Stealth hides the online state from everyone; hiddenUserIds hides it from those users only. */
    fun visibleOnline(u: User, viewer: User?): Boolean =
        u.online && (viewer?.id == u.id || (!u.stealth && viewer?.id?.toString() !in u.hiddenUserIds))

    /** The origin of the request being served (from its Host header), so payload URLs share the request's origin. */
    var requestOrigin: String? = null
    fun url(path: String) = if (path.isEmpty() || path.startsWith("http")) path else (requestOrigin ?: baseUrl) + path.removePrefix("/")
    /** Base URL of the server's HTTPS listener (empty when it is not running). */
    var httpsBaseUrl = ""
    /** An https URL for [path] on the HTTPS listener, on the host the request named (127.0.0.1 or localhost). */
    fun secureUrl(path: String): String {
        // A request that came over HTTPS (the API's own origin, e.g. admin.example through the proxy) gets that origin.
        requestOrigin?.takeIf { it.startsWith("https://") }?.let { return it + path.removePrefix("/") }
        if (httpsBaseUrl.isEmpty()) return url(path)
        val base = java.net.URI(httpsBaseUrl)
        val host = requestOrigin?.let { runCatching { java.net.URI(it).host }.getOrNull() }?.takeIf { it == "127.0.0.1" || it == "localhost" } ?: base.host
        return "https://$host:${base.port}/" + path.removePrefix("/")
    }
    /** A stored relative path ("uploads/x.jpg") for a URL the client sends back. */
    fun relative(url: String): String = url.trim().let { u -> if (u.startsWith("http://") || u.startsWith("https://")) u.substringAfter("://").substringAfter('/', "") else u.removePrefix("/") }

    fun addCoins(u: User, amount: Double, memo: String, title: String) {
        u.coins = Math.round((u.coins + amount) * 100) / 100.0
        coinLogs += CoinLog(newId("log"), u.id, amount, memo, title, nowSeconds())
    }
    /** Revenue (points earned from gifts, paid chats and calls), kept apart from coins. */
    fun addRevenue(u: User, amount: Double, memo: String, title: String) {
        u.revenue = Math.round((u.revenue + amount) * 100) / 100.0
        if (amount > 0) u.totalRevenue = Math.round((u.totalRevenue + amount) * 100) / 100.0
        coinLogs += CoinLog(newId("log"), u.id, amount, memo, title, nowSeconds(), "revenue")
    }

    fun authUser(u: User, token: String): AuthUser = AuthUser(
        id = u.id, token = token, mobile = u.mobile, username = "u${u.id}", nickname = u.nickname, avatar = url(u.avatar),
        avatarReviewStatus = u.avatarReviewStatus, pendingAvatar = url(u.pendingAvatar), bio = u.bio,
        bioReviewStatus = u.bioReviewStatus, pendingBio = u.pendingBio, birthday = u.birthday, gender = u.gender,
        hometown = u.hometown, height = u.height, weight = u.weight, education = u.education, job = u.job,
        emotion = u.emotion, interests = u.interests.toList(), followCount = followCount(u.id), fansCount = fansCount(u.id),
        visitorCount = visitorCount(u.id), online = u.online, vip = u.vip, vipExpiresAt = u.vipExpiresAt,
        flowerBalance = u.coins, revenueBalance = u.revenue, totalRevenue = u.totalRevenue,
        realNameStatus = u.realNameStatus, realPersonStatus = u.realPersonStatus, hideCity = u.hideCity,
        teenagerEnabled = u.teenager,
    )

    fun person(u: User, viewer: User?): RemotePerson {
        val cover = coverPhoto(u)
        return RemotePerson(
            id = u.id.toString(), name = u.nickname, age = u.age, city = if (u.hideCity) "" else u.city, bio = u.bio,
            avatarUrl = url(u.avatar), online = visibleOnline(u, viewer), featured = u.featured, greeting = u.greetingText,
            tags = u.tags.toList(), verified = u.realPersonStatus == "approved", realPersonVerified = u.realPersonStatus == "approved",
            realNameVerified = u.realNameStatus == "approved", followed = viewer?.let { follows(it.id, u.id) },
            mutualFollow = viewer != null && follows(viewer.id, u.id) && follows(u.id, viewer.id),
            followCount = followCount(u.id), fansCount = fansCount(u.id), vip = u.vip,
            messageCharge = u.messageCharge, voiceCharge = u.voiceCharge, videoCharge = u.videoCharge, gender = u.gender,
            hometown = u.hometown, height = u.height, weight = u.weight, education = u.education, job = u.job,
            emotion = u.emotion, interests = u.interests.toList(),
            albumPhotoCount = photos.values.count { it.userId == u.id && it.status != "rejected" },
            albumImageUrl = cover?.let { url(it.url) } ?: "",
        )
    }

    fun peer(u: User) = mapOf("id" to u.id.toString(), "nickname" to u.nickname, "avatar_url" to url(u.avatar))

    fun assetLog(l: CoinLog) = RemoteAssetLog(l.id, l.amount, l.memo, l.title, l.createdAt, timeLabel(l.createdAt))

    fun notice(userId: Long, kind: String, content: String, personId: Long? = null, sourceId: String = "", sourceType: String = "", sourceImage: String = "", sourceContent: String = ""): Notice =
        Notice(newId("n"), userId, kind, content, nowSeconds(), personId, sourceId, sourceType, sourceImage, sourceContent).also { notices += it }

    fun storeUpload(part: UploadPart, ext: String? = null): String {
        val e = ext ?: part.fileName.substringAfterLast('.', "").lowercase().takeIf { it.length in 1..5 }
            ?: when { part.contentType.contains("png") -> "png"; part.contentType.contains("jpeg") || part.contentType.contains("jpg") -> "jpg"
                part.contentType.contains("mp4") -> "mp4"; part.contentType.contains("aac") -> "aac"; part.contentType.contains("m4a") || part.contentType.contains("audio/mp4") -> "m4a"
                else -> "bin" }
        val name = UUID.randomUUID().toString().replace("-", "") + "." + e
        uploads[name] = part
        return "uploads/$name"
    }

    // ---- test and harness API -----------------------------------------------------------------

    /** Makes another user on the server (profile set up) and returns its id. */
    @JvmOverloads
    fun addUser(nickname: String, gender: String = "female", city: String = "上海", online: Boolean = true, mobile: String = "", birthday: String = "2000-01-01"): Long = synchronized(this) {
        val u = createUser(mobile.ifEmpty { "139" + (u8()) })
        u.nickname = nickname; u.gender = gender; u.city = city; u.online = online; u.birthday = birthday
        u.profileSetup = true; u.bio = "你好，我是$nickname"
        u.avatar = "uploads/avatar_${u.id}.png".also { uploads[it.removePrefix("uploads/")] = UploadPart("avatar_${u.id}.png", "image/png", PIXEL_PNG) }
        u.lastActiveSeconds = nowSeconds()
        u.id
    }
    private fun u8() = (10000000 + randomInt(89999999)).toString()

    fun userId(mobile: String): Long? = synchronized(this) { userByMobile(mobile)?.id }
    /** Changes any profile field of a user (bio, avatar, charges, vip, ...) under the store's lock. */
    fun editUser(userId: Long, block: (User) -> Unit) = synchronized(this) { block(user(userId)) }
    /** Ends a pending account cancellation: the account is closed and its sessions end. */
    fun completeCancellation(userId: Long) = synchronized(this) {
        val u = user(userId); u.status = "cancelled"; u.online = false
        u.cancellation?.put("status", "completed")
        sessions.values.filter { it.userId == userId }.forEach { it.status = "revoked" }
    }
    fun getUser(id: Long): User? = synchronized(this) { users[id] }
    fun setPassword(userId: Long, password: String) = synchronized(this) { user(userId).password = password }
    fun setCoins(userId: Long, coins: Double) = synchronized(this) { user(userId).coins = coins }
    fun balance(userId: Long): Double = synchronized(this) { user(userId).coins }
    fun setVip(userId: Long, vip: Boolean) = synchronized(this) { user(userId).vip = vip }
    fun setOnline(userId: Long, online: Boolean) = synchronized(this) { user(userId).online = online }
    fun setFeatured(userId: Long, featured: Boolean) = synchronized(this) { user(userId).featured = featured }
    fun setCity(userId: Long, city: String) = synchronized(this) { user(userId).city = city }
    fun coinLog(userId: Long): List<RemoteAssetLog> = synchronized(this) { coinLogs.filter { it.userId == userId && it.account == "coin" }.map { assetLog(it) } }
    fun revenue(userId: Long): Double = synchronized(this) { user(userId).revenue }
    fun setRevenue(userId: Long, points: Double) = synchronized(this) { user(userId).revenue = points }
    fun lastSmsCode(mobile: String): String? = synchronized(this) { smsCodes[mobile] }
    /** Signs the user in on the server (as another device) and returns the session token. */
    fun tokenFor(userId: Long): String = synchronized(this) { newSession(user(userId), "Test device").token }
    fun followCounts(userId: Long): Pair<Int, Int> = synchronized(this) { followCount(userId) to fansCount(userId) }
    fun isFollowing(a: Long, b: Long): Boolean = synchronized(this) { follows(a, b) }
    fun follow(a: Long, b: Long) = synchronized(this) { if (a != b) follows[a to b] = nowSeconds() }
    fun visit(visitor: Long, visited: Long) = synchronized(this) { visits += Triple(visitor, visited, nowSeconds()) }
    fun block(a: Long, b: Long) = synchronized(this) { blocks[a to b] = nowSeconds() }
    fun isBlockedBy(a: Long, b: Long): Boolean = synchronized(this) { isBlocked(a, b) }
    fun setForceUpdate(force: Boolean, latestVersionCode: Int = 10, latestVersionName: String = "1.2.0") = synchronized(this) {
        update.forceUpdate = force; update.latestVersionCode = latestVersionCode; update.latestVersionName = latestVersionName
        update.fileName = "qinghuan-$latestVersionName.apk"
        if (update.bytes.isEmpty()) update.bytes = ("PK\u0003\u0004 stand-in update package $latestVersionName " + randomHex(32)).toByteArray()
    }
    /** Sets the package served at /update/<file>.apk; its size and SHA-256 are announced by appVersion. */
    fun setUpdatePackage(bytes: ByteArray) = synchronized(this) { update.bytes = bytes; update.servedOverride = null }
    /** Serves other bytes than the announced ones (the digest will not match). */
    fun serveMismatchedUpdate(bytes: ByteArray) = synchronized(this) { update.servedOverride = bytes }
    fun setUpdateDownloadUrl(url: String?) = synchronized(this) { update.downloadUrl = url }

    /** Adds a message-center notice: kind "review" / "notice" (system tabs) or "like" (interactions). */
    @JvmOverloads
    fun addNotice(userId: Long, kind: String, content: String, fromUserId: Long? = null): String = synchronized(this) { notice(userId, kind, content, fromUserId).id }
    fun unreadNotices(userId: Long): Int = synchronized(this) { notices.count { it.userId == userId && !it.read } }

    /** Sends a chat text from [fromUserId] to [toUserId] as that user would; returns the message id. */
    fun sendMessageAs(fromUserId: Long, toUserId: Long, text: String): String = synchronized(this) {
        ChatLogic.send(this, user(fromUserId), user(toUserId), TEXT, text, "", 0).id.toString()
    }
    fun hasGreeted(from: Long, to: Long): Boolean = synchronized(this) { greeted.containsKey(from to to) }
    fun messagesBetween(a: Long, b: Long): List<Msg> = synchronized(this) { messages.values.filter { (it.from == a && it.to == b) || (it.from == b && it.to == a) } }
    fun unreadFrom(owner: Long, peer: Long): Int = synchronized(this) { messages.values.count { it.from == peer && it.to == owner && !it.read && it.status == "normal" } }
    fun readAllAs(owner: Long, peer: Long) = synchronized(this) { ChatLogic.read(this, owner, peer, Long.MAX_VALUE) }
    fun revokeAs(userId: Long, messageId: String) = synchronized(this) {
        val m = messages[messageId.toLong()] ?: throw ApiError("消息不存在")
        if (m.from == userId) { m.status = "revoked"; m.updatedAt = nowSeconds(); m.version = ++messageVersion }
    }

    /** Publishes a post as [userId]; returns its id. */
    @JvmOverloads
    fun addPost(userId: Long, text: String, images: List<String> = emptyList()): String = synchronized(this) {
        Post(newId("p"), userId, text, images, nowSeconds()).also { posts[it.id] = it }.id
    }
    fun postIds(userId: Long): List<String> = synchronized(this) { posts.values.filter { it.userId == userId }.map { it.id } }
    fun likeCount(postId: String): Int = synchronized(this) { posts[postId]?.likes?.size ?: 0 }
    fun photosOf(userId: Long): List<Photo> = synchronized(this) { photos.values.filter { it.userId == userId } }
    /** Adds an album photo (a small PNG) for [userId]; returns the photo id. */
    @JvmOverloads
    fun addPhoto(userId: Long, approved: Boolean = true, bytes: ByteArray = PIXEL_PNG): String = synchronized(this) {
        val path = storeUpload(UploadPart("photo.png", "image/png", bytes), "png")
        val p = Photo(newId("ph"), userId, path, photos.values.none { it.userId == userId }, if (approved) "approved" else "pending", nowSeconds())
        photos[p.id] = p; p.id
    }
    /** Settles a photo's review: "approved" or "rejected". */
    fun reviewPhoto(photoId: String, status: String) = synchronized(this) { photos[photoId]?.status = status }
    /** Settles the pending nickname / avatar / real-name / real-person reviews of a user. */
    fun approveReviews(userId: Long, approve: Boolean = true) = synchronized(this) {
        val u = user(userId)
        if (u.pendingNickname.isNotEmpty()) { if (approve) u.nickname = u.pendingNickname; u.pendingNickname = "" }
        if (u.pendingAvatar.isNotEmpty()) { if (approve) u.avatar = u.pendingAvatar; u.pendingAvatar = ""; u.avatarReviewStatus = if (approve) "approved" else "rejected" }
        if (u.realNameStatus == "pending") u.realNameStatus = if (approve) "approved" else "rejected"
        if (u.realPersonStatus == "pending") u.realPersonStatus = if (approve) "approved" else "rejected"
        notice(userId, "review", if (approve) "你提交的资料已通过审核" else "你提交的资料未通过审核")
    }

    /** Places a call from [callerId] to [calleeId] as the caller would; returns the room id. */
    fun callAs(callerId: Long, calleeId: Long, mode: String = "voice"): String = synchronized(this) { CallLogic.create(this, user(callerId), user(calleeId), mode).roomId }
    fun acceptCallAs(userId: Long, roomId: String) = synchronized(this) { CallLogic.accept(this, user(userId), roomId) }
    fun rejectCallAs(userId: Long, roomId: String) = synchronized(this) { CallLogic.end(this, user(userId), roomId, "rejected") }
    fun finishCallAs(userId: Long, roomId: String) = synchronized(this) { CallLogic.end(this, user(userId), roomId, "finished") }
    fun call(roomId: String): CallRec? = synchronized(this) { calls[roomId]?.also { CallLogic.settle(this, it) } }
    /** Marks an accepted call connected (both sides in the TRTC room); billing starts. */
    fun connectCall(roomId: String) = synchronized(this) { calls[roomId]?.let { CallLogic.connect(this, it) } }
    /** Handles a safety record as the safety team would ("resolved"/"rejected" with a reply). */
    fun handleSafetyRecord(recordId: String, status: String, reply: String) = synchronized(this) { SafetyLogic.handle(this, recordId, status, reply) }
    fun callsOf(userId: Long): List<CallRec> = synchronized(this) { calls.values.filter { it.caller == userId || it.callee == userId } }

    fun safetyRecordsOf(userId: Long): List<SafetyRecord> = synchronized(this) { safetyRecords.filter { it.userId == userId } }
    fun ordersOf(userId: Long): List<Order> = synchronized(this) { orders.values.filter { it.userId == userId } }
    fun teenagerEnabled(userId: Long): Boolean = synchronized(this) { user(userId).teenager }
    fun activeSessions(userId: Long): Int = synchronized(this) { sessions.values.count { it.userId == userId && it.status == "active" } }

    /** Adds a few people (both genders, online and offline, two cities) for a demo run. */
    fun seedDemoUsers(): List<Long> = listOf(
        addUser("小鹿", "female", "上海", true, birthday = "1999-03-12"), addUser("橘子汽水", "female", "上海", true, birthday = "2001-07-08"),
        addUser("晚风", "female", "北京", false, birthday = "1997-11-20"), addUser("阿哲", "male", "上海", true, birthday = "1996-05-01"),
        addUser("星河", "male", "杭州", true, birthday = "1998-09-09"),
    ).also { setFeatured(it[0], true); setFeatured(it[1], true); addPost(it[0], "今天的晚霞真好看"); addPost(it[3], "周末一起去爬山吗？") }

    /** What the one-click sign-in service hands out for [mobile]: a single-use token the server exchanges in one_click_login. */
    fun issueOneClickToken(mobile: String): String = synchronized(this) { ("oc" + randomHex(16)).also { oneClickTokens[it] = mobile } }
}

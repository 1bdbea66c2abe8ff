// Stand-in for the app's own API server: accounts, SMS codes, sessions, profiles, uploads, settings and
// account security.
package standin

import com.obdavio.qinghuan.network.AppVersionInfo
import com.obdavio.qinghuan.network.MobileChangeResult
import com.obdavio.qinghuan.network.NotificationSettingMutationResult
import com.obdavio.qinghuan.network.OneClickRuntimeConfig
import com.obdavio.qinghuan.network.ProfileUpdateResult
import com.obdavio.qinghuan.network.RemoteAccountSession
import com.obdavio.qinghuan.network.RemoteChargeOptions
import com.obdavio.qinghuan.network.RemoteChargeSelection
import com.obdavio.qinghuan.network.RemoteChargeSettings
import com.obdavio.qinghuan.network.RemoteNotificationSetting
import com.obdavio.qinghuan.network.RemotePrivacySetting
import com.obdavio.qinghuan.network.PrivacyMutationResult
import com.obdavio.qinghuan.network.RemoteSollatixMedia
import com.obdavio.qinghuan.network.RemoteSollatixMediaReview
import com.obdavio.qinghuan.network.RemoteSollatixReview
import com.obdavio.qinghuan.network.RemoteSollatixSettings
import com.obdavio.qinghuan.network.RemoteStealthSettings
import com.obdavio.qinghuan.network.RemoteStealthUser
import com.obdavio.qinghuan.network.SessionRevokeResult
import com.obdavio.qinghuan.network.SmsSendReceipt
import com.obdavio.qinghuan.network.TeenagerModeMutationResult
import com.obdavio.qinghuan.network.TeenagerModeStatus
import com.obdavio.qinghuan.network.TencentBootstrap
import com.obdavio.qinghuan.network.TencentClientCredential
import com.obdavio.qinghuan.network.VerificationSubmissionRules

fun MutableMap<String, Handler>.on(name: String, h: Handler) { put(name, h) }

internal val MOBILE = Regex("^1[3-9]\\d{9}$")
internal val CHARGE_OPTIONS = RemoteChargeOptions(listOf(0, 5, 10, 20, 50), listOf(0, 30, 50, 80, 100), listOf(0, 60, 80, 120, 200))
internal const val TRTC_APP_ID = 1400000001
internal const val SMS_TTL_SECONDS = 300

private val NICK_A = listOf("温柔的", "安静的", "快乐的", "爱笑的", "晴天的", "微风里的", "星光下的", "追梦的", "慢热的", "元气")
private val NICK_B = listOf("小鹿", "橘子", "猫咪", "云朵", "月亮", "海盐", "柠檬", "向日葵", "星星", "旅人")

internal fun genderOf(raw: String): String = when (raw.trim().lowercase()) {
    "female", "2", "woman", "女", "女生" -> "female"
    "male", "1", "man", "男", "男生" -> "male"
    else -> ""
}

/** Binds [u] to the user whose invite code (or id) is [code]; a blank code binds none, an unknown one is refused. */
private fun bindInviter(store: StandInStore, u: User, code: String) {
    if (code.isEmpty()) return
    val inviter = store.users.values.firstOrNull { it.inviteCode.equals(code, true) || it.id.toString() == code }
        ?: throw ApiError("邀请码无效")
    if (inviter.id != u.id && u.invitedBy == null) u.invitedBy = inviter.id
}

/** An UploadResult payload: `url` is the path on this server ("/uploads/<name>"), `full_url` the absolute URL; plus `image_id`. */
internal fun uploadResult(req: Req, path: String, part: UploadPart, mediaType: String, duration: Int = 0): Map<String, Any?> = linkedMapOf(
    "url" to "/" + path, "full_url" to req.url(path), "media_type" to mediaType, "mime_type" to part.contentType,
    "size_bytes" to part.bytes.size.toLong(), "width" to 0, "height" to 0, "duration_seconds" to duration,
    "image_id" to path.removePrefix("uploads/"),
)

/** The length of an MP4/M4A file in whole seconds (rounded), from its movie header (moov/mvhd); null when it has none. */
internal fun mp4DurationSeconds(bytes: ByteArray): Int? {
    val buf = java.nio.ByteBuffer.wrap(bytes)
    fun find(type: String, from: Int, to: Int): Pair<Int, Int>? {
        var at = from
        while (at + 8 <= to) {
            val size = buf.getInt(at).toLong() and 0xffffffffL
            val name = String(bytes, at + 4, 4, Charsets.ISO_8859_1)
            if (size < 8 || at + size > to) return null
            if (name == type) return at + 8 to (at + size).toInt()
            at += size.toInt()
        }
        return null
    }
    val (moov, moovEnd) = find("moov", 0, bytes.size) ?: return null
    val (mvhd, mvhdEnd) = find("mvhd", moov, moovEnd) ?: return null
    val version = bytes[mvhd].toInt()
    val (timescale, duration) = if (version == 1) {
        if (mvhd + 32 > mvhdEnd) return null
        buf.getInt(mvhd + 20).toLong() to buf.getLong(mvhd + 24)
    } else {
        if (mvhd + 20 > mvhdEnd) return null
        (buf.getInt(mvhd + 12).toLong() and 0xffffffffL) to (buf.getInt(mvhd + 16).toLong() and 0xffffffffL)
    }
    if (timescale <= 0 || duration < 0) return null
    return Math.round(duration.toDouble() / timescale).toInt()
}

private fun loginResult(req: Req, u: User, method: String): Any {
    if (u.status == "cancelled") throw ApiError("账号已注销")
    val dev = req.obj("device", "device_info")
    val s = req.store.newSession(u,
        deviceName = dev?.get("device_name")?.asString ?: req.s("device_name").ifEmpty { "Android" },
        platform = dev?.get("platform")?.asString ?: req.s("platform").ifEmpty { "android" },
        appVersion = dev?.get("app_version")?.asString ?: req.s("app_version").ifEmpty { "1.1.0" },
        installationId = dev?.get("installation_id")?.asString ?: req.s("installation_id"))
    println("[standin] $method sign-in: user ${u.id} (${u.mobile})")
    return req.store.authUser(u, s.token)
}

private fun checkCode(store: StandInStore, mobile: String, code: String) {
    if (code.isBlank()) throw ApiError("请输入验证码")
    val expired = nowSeconds() - (store.smsSentAt[mobile] ?: 0L) > SMS_TTL_SECONDS
    if (store.smsCodes[mobile] == null || store.smsCodes[mobile] != code.trim() || expired) throw ApiError("验证码错误或已过期")
    store.smsCodes.remove(mobile)
}

private fun profileResult(store: StandInStore, u: User, token: String, applied: Set<String>, unsupported: Set<String> = emptySet()) =
    ProfileUpdateResult(store.authUser(u, token), applied, u.pendingNickname.isNotEmpty(), u.pendingNickname,
        u.pendingBio != null, u.pendingBio ?: "", unsupported)

internal fun sollatixSettings(store: StandInStore, u: User): RemoteSollatixSettings {
    @Suppress("UNCHECKED_CAST") val r = u.greetingReview
    fun media(kind: String): RemoteSollatixMedia? = (r?.get("effective_$kind") as? String)?.let { RemoteSollatixMedia("/$it", store.url(it), r["duration_$kind"] as? Int) }
    fun mediaReview(kind: String): RemoteSollatixMediaReview? = (r?.get("latest_$kind") as? Map<*, *>)?.let {
        RemoteSollatixMediaReview(it["id"] as String, "/" + it["url"], store.url(it["url"] as String), it["duration"] as? Int, it["status"] as String, it["at"] as Long, it["at"] as Long)
    }
    val latestText = (r?.get("latest_text") as? Map<*, *>)?.let { RemoteSollatixReview(it["id"] as String, it["text"] as String, it["status"] as String, it["at"] as Long, it["at"] as Long) }
    return RemoteSollatixSettings(u.greetingText, latestText, media("image"), media("voice"), mediaReview("image"), mediaReview("voice"),
        "你好，很高兴认识你～", u.quickPhrases.toList())
}

internal fun teenStatus(u: User) = TeenagerModeStatus(u.teenager, u.teenagerUpdated, u.teenagerFailed, u.teenagerLockedUntil)

internal fun stealthSettings(store: StandInStore, u: User) = RemoteStealthSettings(u.stealth, u.hiddenUserIds.toSet(),
    u.hiddenUserIds.mapNotNull { id -> id.toLongOrNull()?.let { store.users[it] } }.map { RemoteStealthUser(it.id.toString(), it.nickname, store.url(it.avatar)) })

internal fun chargeSettings(u: User) = RemoteChargeSettings(RemoteChargeSelection(u.messageCharge, u.voiceCharge, u.videoCharge), CHARGE_OPTIONS)

private fun credential(u: User, now: Long) = TencentClientCredential(true, TRTC_APP_ID, u.id.toString(), randomHex(32), now + 86400)

fun registerAccountApi(h: MutableMap<String, Handler>) {
    h.on("app_version") { req ->
        val upd = req.store.update
        val current = req.int("version_code", def = 0)
        val available = upd.latestVersionCode > current
        // The update package is filler bytes with random hex, made once and then kept, not a real
        // installable package as an update service would serve.
        if (available && upd.bytes.isEmpty()) upd.bytes = ("PK\u0003\u0004 stand-in update package ${upd.latestVersionName} " + randomHex(32)).toByteArray()
        AppVersionInfo("android", upd.latestVersionCode, upd.latestVersionName, available, available && upd.forceUpdate,
            upd.releaseNotes, upd.downloadUrl ?: req.store.secureUrl("update/${upd.fileName}"),
            upd.bytes.size.toLong(), upd.sha256())
    }
    h.on("send_login_code") { req ->
        val mobile = req.s("mobile")
        if (mobile.isEmpty()) throw ApiError("请输入手机号")
        if (!MOBILE.matches(mobile)) throw ApiError("请输入正确的手机号")
        val code = (100000 + randomInt(900000)).toString()
        req.store.smsCodes[mobile] = code
        req.store.smsSentAt[mobile] = nowSeconds()
        // The code is only printed to standard output, not sent by text message. A client can sign
        // in with it only by reading this log, and `send_security_code` does the same.
        println("[standin] SMS code for $mobile: $code")
        SmsSendReceipt(req.s("purpose").ifEmpty { "login" }, SMS_TTL_SECONDS, 60)
    }
    h.on("login_with_code") { req ->
        val mobile = req.s("mobile")
        if (!MOBILE.matches(mobile)) throw ApiError("请输入正确的手机号")
        checkCode(req.store, mobile, req.s("code"))
        val u = req.store.userByMobile(mobile) ?: req.store.createUser(mobile)
        loginResult(req, u, "code")
    }
    h.on("login_password") { req ->
        val o = req.obj("request", "login_request")
        val mobile = (o?.get("mobile")?.asString ?: req.s("mobile")).trim()
        val password = o?.get("password")?.asString ?: req.str("password") ?: ""
        if (mobile.isEmpty() || password.isEmpty()) throw ApiError("请输入手机号和密码")
        val u = req.store.userByMobile(mobile)
        if (u == null || u.password == null || u.password != password) throw ApiError("手机号或密码错误")
        loginResult(req, u, "password")
    }
    h.on("one_click_runtime_config") { _ -> OneClickRuntimeConfig("standin-oneclick-" + randomHex(16), "1", nowSeconds() + 3600) }
    h.on("one_click_login") { req ->
        val mobile = req.store.oneClickTokens.remove(req.s("token")) ?: throw ApiError("一键登录失败，请使用其他方式登录")
        loginResult(req, req.store.userByMobile(mobile) ?: req.store.createUser(mobile), "one-click")
    }
    // The carrier gateway behind the one-click sign-in SDK: gives a single-use token for the phone's number.
    h.on("carrier/one_click_token") { req ->
        val mobile = req.s("mobile")
        if (!MOBILE.matches(mobile)) throw ApiError("本机号码获取失败")
        mapOf("token" to req.store.issueOneClickToken(mobile), "expires_in_seconds" to 300)
    }
    h.on("logout") { req ->
        val u = req.user; req.session?.status = "logged_out"
        if (req.store.sessions.values.none { it.userId == u.id && it.status == "active" }) u.online = false
        Unit
    }
    h.on("current_user") { req -> req.store.authUser(req.user, req.token!!) }
    h.on("online_heartbeat") { req ->
        req.user.online = true
        mapOf("online" to true, "server_time_seconds" to nowSeconds())
    }
    h.on("tencent_bootstrap") { req ->
        val now = nowSeconds()
        TencentBootstrap(credential(req.user, now), credential(req.user, now), now + 86400)
    }

    // ---- profile ----
    h.on("setup_profile") { req ->
        val u = req.user
        val nickname = req.s("nickname")
        val gender = genderOf(req.s("gender"))
        if (nickname.isEmpty()) throw ApiError("请输入昵称")
        if (nickname.length > 16) throw ApiError("昵称不能超过16个字")
        if (gender.isEmpty()) throw ApiError("请选择性别")
        bindInviter(req.store, u, req.s("invitor", "invite_code"))
        u.nickname = nickname; u.gender = gender
        req.str("birthday")?.trim()?.takeIf { it.isNotEmpty() }?.let { u.birthday = it }
        u.profileSetup = true
        req.store.authUser(u, req.token!!)
    }
    h.on("update_profile") { req ->
        val u = req.user
        val o = req.obj("request", "profile") ?: req.body
        fun f(k: String): String? = o.get(k)?.takeIf { !it.isJsonNull }?.asString?.trim()
        val applied = linkedSetOf<String>(); val unsupported = linkedSetOf<String>()
        // The first profile (setup) takes its nickname and invite code at once; later nicknames wait for review.
        val setup = !u.profileSetup
        f("invite_code")?.let { if (setup) { bindInviter(req.store, u, it); applied += "invite_code" } else if (it.isNotEmpty()) unsupported += "invite_code" }
        f("nickname")?.let { if (it.isEmpty()) throw ApiError("请输入昵称"); if (setup) { u.nickname = it; applied += "nickname" } else if (it != u.nickname) { u.pendingNickname = it; applied += "nickname" } }
        f("bio")?.let { if (it.length > 200) throw ApiError("简介不能超过200个字"); u.bio = it; u.pendingBio = null; u.bioReviewStatus = null; applied += "bio" }
        f("avatar")?.let { if (it.isNotEmpty()) { u.pendingAvatar = req.store.relative(it); u.avatarReviewStatus = "pending"; applied += "avatar" } }
        f("birthday")?.let { u.birthday = it; applied += "birthday" }
        f("gender")?.let { if (genderOf(it) == u.gender || u.gender.isEmpty()) { u.gender = genderOf(it); applied += "gender" } else unsupported += "gender" }
        f("hometown")?.let { u.hometown = it; applied += "hometown" }
        f("height")?.let { u.height = it; applied += "height" }
        f("weight")?.let { u.weight = it; applied += "weight" }
        f("education")?.let { u.education = it; applied += "education" }
        f("job")?.let { u.job = it; applied += "job" }
        f("emotion")?.let { u.emotion = it; applied += "emotion" }
        f("city")?.let { u.city = it; applied += "city" }
        if (setup && u.nickname.isNotEmpty() && u.gender.isNotEmpty() && u.birthday.isNotEmpty()) u.profileSetup = true
        profileResult(req.store, u, req.token!!, applied, unsupported)
    }
    h.on("upload_avatar") { req ->
        val part = req.file ?: throw ApiError("请选择图片")
        if (!part.contentType.startsWith("image/")) throw ApiError("只能上传图片")
        req.user.avatar = req.store.storeUpload(part)
        req.store.authUser(req.user, req.token!!)
    }
    h.on("update_avatar") { req ->
        val url = req.s("url", "avatar")
        if (url.isEmpty()) throw ApiError("请先上传头像")
        req.user.avatar = req.store.relative(url)
        profileResult(req.store, req.user, req.token!!, setOf("avatar"))
    }
    h.on("random_nickname") { _ -> NICK_A[randomInt(NICK_A.size)] + NICK_B[randomInt(NICK_B.size)] }
    h.on("submit_avatar_review") { req ->
        val url = req.s("url", "avatar")
        if (url.isEmpty()) throw ApiError("请先上传头像")
        val u = req.user; u.pendingAvatar = req.store.relative(url); u.avatarReviewStatus = "pending"
        req.store.notice(u.id, "review", "你的头像已提交审核")
        profileResult(req.store, u, req.token!!, setOf("avatar"))
    }
    h.on("submit_nickname_review") { req ->
        val name = req.s("name", "nickname")
        if (name.isEmpty()) throw ApiError("请输入昵称")
        if (name.length > 16) throw ApiError("昵称不能超过16个字")
        val u = req.user; u.pendingNickname = name
        req.store.notice(u.id, "review", "你的昵称「$name」已提交审核")
        profileResult(req.store, u, req.token!!, setOf("nickname"))
    }
    h.on("submit_real_name_review") { req ->
        val name = req.s("real_name"); val id = req.s("id_card_no", "id_card")
        if (name.isEmpty()) throw ApiError("请输入真实姓名")
        if (!VerificationSubmissionRules.validName(name)) throw ApiError("请输入正确的真实姓名")
        if (!VerificationSubmissionRules.validIdCard(id)) throw ApiError("请输入正确的身份证号")
        val u = req.user
        if (u.realNameStatus == "approved") throw ApiError("已完成实名认证")
        u.realName = name; u.idCardNo = id; u.realNameStatus = "pending"
        req.store.notice(u.id, "review", "实名认证已提交，正在审核")
        Unit
    }
    h.on("submit_real_person_review") { req ->
        val path = req.s("review_path", "url", "path")
        if (path.isEmpty()) throw ApiError("请先上传自拍照")
        val u = req.user; u.realPersonPath = path; u.realPersonStatus = "pending"
        req.store.notice(u.id, "review", "真人认证已提交，正在审核")
        Unit
    }
    h.on("upload_image") { req ->
        req.user
        val part = req.file ?: throw ApiError("请选择图片")
        if (!part.contentType.startsWith("image/")) throw ApiError("只能上传图片")
        if (part.bytes.isEmpty()) throw ApiError("图片为空")
        uploadResult(req, req.store.storeUpload(part), part, "image")
    }
    h.on("upload_chat_media") { req ->
        req.user
        val part0 = req.file ?: throw ApiError("请选择文件")
        val mime = req.s("mime_type").ifEmpty { part0.contentType }
        val part = UploadPart(part0.fileName, mime, part0.bytes)
        if (part.bytes.isEmpty()) throw ApiError("文件为空")
        val type = when { mime.startsWith("image/") -> "image"; mime.startsWith("video/") -> "video"; mime.startsWith("audio/") -> "voice"; else -> throw ApiError("不支持的文件类型") }
        val duration = if (type == "voice") mp4DurationSeconds(part.bytes) ?: req.int("duration_seconds") else req.int("duration_seconds")
        uploadResult(req, req.store.storeUpload(part, req.s("extension").trimStart('.').lowercase().ifEmpty { null }), part, type, duration)
    }
    h.on("update_current_city") { req ->
        val city = req.s("city")
        if (city.isEmpty() || city.length > 40) throw ApiError("城市无效")
        req.user.city = city
        req.str("latitude")?.toDoubleOrNull()?.let { req.user.latitude = it }
        req.str("longitude")?.toDoubleOrNull()?.let { req.user.longitude = it }
        mapOf("city" to city, "updated_at_seconds" to nowSeconds())
    }

    // ---- settings ----
    h.on("stealth_settings") { req -> stealthSettings(req.store, req.user) }
    h.on("save_stealth_settings") { req ->
        val u = req.user
        u.stealth = req.bool("stealth")
        u.hiddenUserIds.clear(); u.hiddenUserIds += req.list("hidden_ids", "hidden_user_ids").filter { it != u.id.toString() }
        stealthSettings(req.store, u)
    }
    h.on("charge_settings") { req -> chargeSettings(req.user) }
    h.on("save_charge_settings") { req ->
        val u = req.user
        val m = req.int("message", def = u.messageCharge); val v = req.int("voice", def = u.voiceCharge); val vd = req.int("video", def = u.videoCharge)
        if (m !in CHARGE_OPTIONS.message || v !in CHARGE_OPTIONS.voice || vd !in CHARGE_OPTIONS.video) throw ApiError("收费标准无效")
        u.messageCharge = m; u.voiceCharge = v; u.videoCharge = vd
        chargeSettings(u)
    }
    h.on("sollatix_settings") { req -> sollatixSettings(req.store, req.user) }
    h.on("save_quick_phrases") { req ->
        val phrases = req.list("phrases").map { it.trim() }.filter { it.isNotEmpty() }
        if (phrases.size > 10) throw ApiError("常用语最多10条")
        if (phrases.any { it.length > 30 }) throw ApiError("每条常用语不能超过30个字")
        val me = req.user
        me.quickPhrases.clear(); me.quickPhrases += phrases
        sollatixSettings(req.store, me)
    }
    h.on("submit_sollatix_text") { req ->
        val u = req.user; val text = req.s("text")
        if (text.isEmpty()) throw ApiError("请输入招呼语")
        if (text.length > 100) throw ApiError("招呼语不能超过100个字")
        val r = (u.greetingReview ?: emptyMap()).toMutableMap()
        r["latest_text"] = mapOf("id" to req.s("client_request_id", "request_id").ifEmpty { randomHex(8) }, "text" to text, "status" to "approved", "at" to nowSeconds())
        u.greetingReview = r; u.greetingText = text
        sollatixSettings(req.store, u)
    }
    h.on("submit_sollatix_media") { req ->
        val u = req.user; val kind = req.s("kind", "type").lowercase().let { if (it.startsWith("v") || it == "audio") "voice" else "image" }
        val url = req.store.relative(req.s("url", "media_url"))
        if (url.isEmpty()) throw ApiError("请先上传文件")
        val r = (u.greetingReview ?: emptyMap()).toMutableMap()
        val dur = req.int("duration_seconds").takeIf { kind == "voice" }
        r["latest_$kind"] = mapOf("id" to req.s("client_request_id", "request_id").ifEmpty { randomHex(8) }, "url" to url, "duration" to dur, "status" to "approved", "at" to nowSeconds())
        r["effective_$kind"] = url; r["duration_$kind"] = dur
        u.greetingReview = r
        sollatixSettings(req.store, u)
    }
    h.on("teenager_mode") { req -> teenStatus(req.user) }
    // A switch answers its mutation result, once per request id (a refused pin is not kept, so its retry is tried again).
    h.on("enable_teenager_mode") { req ->
        val u = req.user; val pin = req.s("pin"); val rid = req.s("request_id")
        if (!Regex("^\\d{4}$").matches(pin)) throw ApiError("请输入4位数字密码")
        val (r, again) = req.store.once("${u.id}:teenager:$rid") {
            if (!u.teenager) { u.teenager = true; u.teenagerPin = pin; u.teenagerFailed = 0; u.teenagerLockedUntil = 0; u.teenagerUpdated = nowSeconds() }
            teenStatus(u)
        }
        TeenagerModeMutationResult(rid, again, r.enabled, r.updatedAtSeconds)
    }
    h.on("disable_teenager_mode") { req ->
        val u = req.user; val pin = req.s("pin"); val now = nowSeconds(); val rid = req.s("request_id")
        val (r, again) = req.store.once("${u.id}:teenager:$rid") {
            if (u.teenager) {
                if (u.teenagerLockedUntil > now) throw ApiError("密码错误次数过多，请稍后再试")
                if (pin != u.teenagerPin) {
                    u.teenagerFailed++
                    if (u.teenagerFailed >= 5) { u.teenagerLockedUntil = now + 1800; u.teenagerFailed = 0; throw ApiError("密码错误次数过多，请30分钟后再试") }
                    throw ApiError("密码错误，还可尝试${5 - u.teenagerFailed}次")
                }
                u.teenager = false; u.teenagerPin = ""; u.teenagerFailed = 0; u.teenagerLockedUntil = 0; u.teenagerUpdated = now
            }
            teenStatus(u)
        }
        TeenagerModeMutationResult(rid, again, r.enabled, r.updatedAtSeconds)
    }
    h.on("privacy_setting") { req -> RemotePrivacySetting(req.user.hideCity, req.user.privacyUpdated) }
    h.on("save_privacy_setting") { req ->
        val u = req.user
        val (r, again) = req.store.once("${u.id}:privacy:${req.s("request_id")}") { u.hideCity = req.bool("hide_city"); u.privacyUpdated = nowSeconds(); RemotePrivacySetting(u.hideCity, u.privacyUpdated) }
        PrivacyMutationResult(req.s("request_id"), again, r.hideCity, r.updatedAtSeconds)
    }
    h.on("notification_setting") { req -> req.user.notification }
    h.on("save_notification_setting") { req ->
        val u = req.user; val o = req.obj("setting") ?: req.body; val cur = u.notification; val rid = req.s("request_id")
        fun b(k: String, d: Boolean) = o.get(k)?.takeIf { !it.isJsonNull }?.asBoolean ?: d
        val (r, again) = req.store.once("${u.id}:notification:$rid") {
            u.notification = RemoteNotificationSetting(b("message_enabled", cur.messageEnabled), b("message_sound", cur.messageSound),
                b("vibration_enabled", cur.vibrationEnabled), b("call_enabled", cur.callEnabled), b("outgoing_call_tone", cur.outgoingCallTone),
                b("incoming_call_tone", cur.incomingCallTone), nowSeconds())
            u.notification
        }
        NotificationSettingMutationResult(rid, again, r)
    }

    // ---- account security ----
    h.on("change_password") { req ->
        // The app sets a new password for the signed-in session: the password and its repetition.
        val u = req.user
        val new = req.s("password")
        if (new != req.s("password_confirmation")) throw ApiError("两次密码不一致")
        if (new.length < 6 || new.length > 20) throw ApiError("新密码长度需为6-20位")
        if (new == u.password) throw ApiError("新密码不能与当前密码相同")
        u.password = new
        Unit
    }
    h.on("send_security_code") { req ->
        val u = req.user
        val mobile = req.s("mobile").ifEmpty { u.mobile }
        if (!MOBILE.matches(mobile)) throw ApiError("请输入正确的手机号")
        val code = (100000 + randomInt(900000)).toString()
        req.store.smsCodes[mobile] = code
        req.store.smsSentAt[mobile] = nowSeconds()
        println("[standin] SMS code for $mobile: $code")
        SmsSendReceipt(req.s("purpose").ifEmpty { "security" }, SMS_TTL_SECONDS, 60)
    }
    h.on("change_mobile") { req ->
        val u = req.user; val newMobile = req.s("new_mobile")
        if (!MOBILE.matches(newMobile)) throw ApiError("请输入正确的手机号")
        if (newMobile == u.mobile) throw ApiError("新手机号不能与当前手机号相同")
        if (req.store.userByMobile(newMobile) != null) throw ApiError("该手机号已被注册")
        checkCode(req.store, u.mobile, req.s("current_code"))
        checkCode(req.store, newMobile, req.s("new_code"))
        u.mobile = newMobile
        MobileChangeResult(req.store.authUser(u, req.token!!), true)
    }
    h.on("account_sessions") { req ->
        val u = req.user
        mapOf("sessions" to req.store.sessions.values.filter { it.userId == u.id && it.status == "active" }.map {
            RemoteAccountSession(it.id, it.token == req.token, it.deviceName, it.platform, it.appVersion, it.createdAtSeconds, it.lastActiveAtSeconds, it.status)
        })
    }
    h.on("revoke_account_session") { req ->
        val u = req.user; val sid = req.s("session_id"); val rid = req.s("request_id")
        val (r, again) = req.store.once("${u.id}:revoke_session:$rid") {
            val s = req.store.sessions.values.firstOrNull { it.id == sid && it.userId == u.id } ?: throw ApiError("设备不存在或已退出")
            s.status = "revoked"
            val cur = s.token == req.token
            Triple(sid, cur, req.store.sessions.values.count { it.userId == u.id && it.status == "active" })
        }
        SessionRevokeResult(rid, again, r.first, r.second, r.third)
    }
    h.on("submit_account_cancellation") { req ->
        val u = req.user; val rid = req.s("request_id")
        val existing = u.cancellation
        val app = existing ?: linkedMapOf<String, Any?>("id" to req.store.newId("c"), "request_id" to rid, "status" to "pending",
            "submitted_at_seconds" to nowSeconds(), "effective_at_seconds" to nowSeconds() + 7 * 86400).also { u.cancellation = it }
        LinkedHashMap(app).apply { put("already_processed", existing != null) }
    }
    h.on("account_cancellation") { req -> req.user.cancellation }
}

/*
 * Turns each API operation into a JSON or multipart POST, returns an ApiRequestHandle, and
 * delivers one ApiResult per request on the main thread. Public members build a snake_case form
 * with params and choose either a Gson type (post, upload) or their own parse function
 * (postParsed, uploadParsed). All of them reach execute, which attaches a session token, enqueues
 * on the shared OkHttpClient and passes the response to handleResponse. handleResponse checks
 * redirects, body size, envelope, unauthorized and business codes, HTTP status, optional headers
 * and payload URLs, in that order, before parsing data. Every result passes through an
 * ApiCallCancellationGate, so cancelling a handle drops its callback; the companion holds the
 * shared instance, the main-thread Handler and the small check and parse functions.
 */
package com.obdavio.qinghuan.network

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import app.auth.AuthSessionStore
import app.auth.SessionProof
import app.feed.ApiResultHandler
import app.feed.HomePerson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import lf.ActivityUtils
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import sollatix.PersonCache
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.Locale

/**
 * The client of the app's API. Every member is one request, POST {base}api/{snake_case(member)},
 * with a JSON body of snake_case parameter names (uploads: multipart, the file in part "file").
 * Replies are the envelope {code, msg, time, data}, success code 1. Callbacks run on the main
 * thread and are dropped once the returned handle is cancelled.
 */
class QinghuanApiClient(context: Context) {
    /**
     * The application context outlives any screen, so the client kept in the companion instance
     * does not hold an Activity alive.
     */
    val appContext: Context = context.applicationContext
    /**
     * Read for the token on every execute, compared against a SessionProof in
     * sendSollatixGreetingForSession, and written by currentProfileUpdateResult.
     */
    private val sessionStore = AuthSessionStore(appContext)

    /** Listener form of a callback, for Java-style callers. */
    interface Callback<T> {
        // Runs on the main thread with the parsed payload, only after the envelope code was 1 and
        // every response check passed.
        fun onSuccess(value: T)
        // Gets the ApiFailure wrapped as QinghuanApiException, whether it came from the network,
        // an unreadable reply, a business code, an unauthorized reply or a missing endpoint.
        fun onFailure(error: QinghuanApiException)
    }

    /** A request that is sent once enqueue is called. */
    class PendingRequest<T> internal constructor(private val start: ((ApiResult<T>) -> Unit) -> ApiRequestHandle) {
        /**
         * Nothing is sent until this runs, and each call invokes start again, so enqueuing twice
         * sends two requests and returns two independent handles.
         */
        fun enqueue(callback: Callback<T>): ApiRequestHandle = start(callbackOf(callback))
    }

    // ---- account and session ----

    fun <R> appVersion(versionCode: Int, versionName: String, callback: (ApiResult<AppVersionInfo>) -> R): ApiRequestHandle =
        post("appVersion", params("versionCode" to versionCode, "versionName" to versionName), type<AppVersionInfo>(), callback,
            includeToken = false, headerCheck = { QinghuanApiFunction1(3).invoke(it) })

    /**
     * Sent with the stored session token, since includeToken keeps its default of true; the data
     * object is read as AuthUser with snake_case field names.
     */
    fun <R> currentUser(callback: (ApiResult<AuthUser>) -> R): ApiRequestHandle =
        post("currentUser", params(), type<AuthUser>(), callback)

    /**
     * includeToken = false is handed to ApiRequestAuthenticationRules.applySessionToken, so a
     * login does not ask for the stored token to be attached.
     */
    fun <R> loginWithCode(mobile: String, code: String, callback: (ApiResult<AuthUser>) -> R): ApiRequestHandle =
        post("loginWithCode", params("mobile" to mobile, "code" to code), type<AuthUser>(), callback, includeToken = false)

    /**
     * Only mobile and password are taken from request; they go out as the JSON fields mobile and
     * password.
     */
    fun <R> loginPassword(request: LoginRequest, callback: (ApiResult<AuthUser>) -> R): ApiRequestHandle =
        post("loginPassword", params("mobile" to request.mobile, "password" to request.password), type<AuthUser>(), callback,
            includeToken = false)

    @JvmName("sendLoginCode")
    internal fun <R> sendLoginCode(mobile: String, callback: (ApiResult<SmsSendReceipt>) -> R): ApiRequestHandle =
        post("sendLoginCode", params("mobile" to mobile), type<SmsSendReceipt>(), callback, includeToken = false)

    /**
     * Besides the envelope checks, the response must pass the header check
     * QinghuanApiFunction1(4); an exception from it turns into a HEADERS parse failure in
     * handleResponse.
     */
    fun <R> oneClickRuntimeConfig(callback: (ApiResult<OneClickRuntimeConfig>) -> R): ApiRequestHandle =
        post("oneClickRuntimeConfig", params(), type<OneClickRuntimeConfig>(), callback, includeToken = false,
            headerCheck = { QinghuanApiFunction1(4).invoke(it) })

    /**
     * The one-click token travels in the JSON body as the field token, while includeToken = false
     * leaves the session token off.
     */
    fun <R> oneClickLogin(token: String, callback: (ApiResult<AuthUser>) -> R): ApiRequestHandle =
        post("oneClickLogin", params("token" to token), type<AuthUser>(), callback, includeToken = false)

    /**
     * With the UNIT type, parsePayload skips reading data, so any reply with code 1 that passes
     * the checks becomes Success(Unit).
     */
    fun <R> logout(callback: (ApiResult<Unit>) -> R): ApiRequestHandle = post("logout", params(), UNIT, callback)

    /** Sets a new login password for the signed-in user; the caller passes the new password and its repetition. */
    fun <R> changePassword(password: String, passwordConfirmation: String, callback: (ApiResult<Unit>) -> R): ApiRequestHandle =
        post("changePassword", params("password" to password, "passwordConfirmation" to passwordConfirmation), UNIT, callback)

    /**
     * params renames the keys, so the body is {current_code, new_mobile, new_code}.
     */
    fun <R> changeMobile(currentCode: String, newMobile: String, newCode: String, callback: (ApiResult<MobileChangeResult>) -> R): ApiRequestHandle =
        post("changeMobile", params("currentCode" to currentCode, "newMobile" to newMobile, "newCode" to newCode),
            type<MobileChangeResult>(), callback)

    @JvmName("revokeAccountSession")
    internal fun <R> revokeAccountSession(sessionId: String, requestId: String, callback: (ApiResult<SessionRevokeResult>) -> R): ApiRequestHandle =
        post("revokeAccountSession", params("sessionId" to sessionId, "requestId" to requestId), type<SessionRevokeResult>(), callback)

    /**
     * Takes no arguments; the list comes from the server for the stored session token.
     */
    fun <R> accountSessions(callback: (ApiResult<AccountSessionPage>) -> R): ApiRequestHandle =
        post("accountSessions", params(), type<AccountSessionPage>(), callback)

    /**
     * request_id is the only field; the server decides what the application record contains.
     */
    fun <R> submitAccountCancellation(requestId: String, callback: (ApiResult<AccountCancellationApplication>) -> R): ApiRequestHandle =
        post("submitAccountCancellation", params("requestId" to requestId), type<AccountCancellationApplication>(), callback)

    // ---- profile ----

    fun <R> setupProfile(gender: String, nickname: String, birthday: String, invitor: String?, callback: (ApiResult<AuthUser>) -> R): ApiRequestHandle =
        post("setupProfile", params("gender" to gender, "nickname" to nickname, "birthday" to birthday, "invitor" to invitor),
            type<AuthUser>(), callback)

    /** The form is ApiRequestContract.profileUpdate(request): only the fields that are set. */
    fun <R> updateProfile(request: ProfileUpdateRequest, callback: (ApiResult<ProfileUpdateResult>) -> R): ApiRequestHandle =
        postParsed("updateProfile", ApiRequestContract.profileUpdate(request), { ProfileUpdateFunction(this).invoke(it) }, callback)

    /**
     * A content type of "image/PNG" becomes "image/png" and the part is named avatar.png; a
     * provider that reports no image type gives image/jpeg and avatar.jpg.
     */
    fun <R> uploadAvatar(uri: Uri, callback: (ApiResult<AuthUser>) -> R): ApiRequestHandle {
        // The MIME type is read once here and passed both to the file name and to UploadImageBody,
        // so the two always agree.
        val mime = mimeTypeOf(uri)
        // upload sends no extra form fields, only the file part, and the reply is read as the
        // updated AuthUser.
        return upload("uploadAvatar", emptyMap(), "avatar.${extensionOf(mime)}", UploadImageBody(mime, this, uri), type<AuthUser>(), callback)
    }

    /**
     * Sends an already hosted URL instead of a file and parses the reply through
     * AvatarProfileUpdateFunction built on this client.
     */
    fun <R> updateAvatar(url: String, callback: (ApiResult<ProfileUpdateResult>) -> R): ApiRequestHandle =
        postParsed("updateAvatar", params("url" to url), { AvatarProfileUpdateFunction(this).invoke(it) }, callback)

    /**
     * data must be a JSON string; a null or missing data reaches payload as JsonNull, fails
     * requireNotNull with "empty payload" and is delivered as a PAYLOAD parse failure.
     */
    fun <R> randomNickname(callback: (ApiResult<String>) -> R): ApiRequestHandle = post("randomNickname", params(), type<String>(), callback)

    /**
     * Same parse path as updateAvatar; the URL is submitted for review rather than set directly.
     */
    fun <R> submitAvatarReview(url: String, callback: (ApiResult<ProfileUpdateResult>) -> R): ApiRequestHandle =
        postParsed("submitAvatarReview", params("url" to url), { AvatarProfileUpdateFunction(this).invoke(it) }, callback)

    /**
     * Parsed through ProfileUpdateFunction like updateProfile; the form field is name.
     */
    fun <R> submitNicknameReview(name: String, callback: (ApiResult<ProfileUpdateResult>) -> R): ApiRequestHandle =
        postParsed("submitNicknameReview", params("name" to name), { ProfileUpdateFunction(this).invoke(it) }, callback)

    /**
     * Both values go out in the JSON body as real_name and id_card_no; the reply carries nothing
     * the caller reads.
     */
    fun <R> submitRealNameReview(realName: String, idCardNo: String, callback: (ApiResult<Unit>) -> R): ApiRequestHandle =
        post("submitRealNameReview", params("realName" to realName, "idCardNo" to idCardNo), UNIT, callback)

    /**
     * The path is checked on the device before any request is made.
     */
    fun <R> submitRealPersonReview(reviewPath: String, callback: (ApiResult<Unit>) -> R): ApiRequestHandle {
        // "/uploads/a.jpg" passes; "uploads/a.jpg" fails the leading-slash pattern,
        // "/uploads/../a.jpg" fails the segment test, and "/uploads//a.jpg" fails the double-slash
        // test.
        val form = runCatching { ApiRequestContract.realPersonReview(reviewPath) }.getOrElse {
            // A refused path becomes Business with code 0, posted through deliverNow, so the
            // callback still runs later on the main thread rather than inside this call.
            return deliverNow(callback, ApiFailure.Business(0, "照片路径无效，请重新上传"))
        }
        // form is the map from ApiRequestContract, whose key is already review_path; it is sent as
        // it stands.
        return post("submitRealPersonReview", form, UNIT, callback)
    }

    /**
     * Same MIME and extension handling as uploadAvatar, with the part named image.<ext> and the
     * reply read as UploadResult.
     */
    fun <R> uploadImage(uri: Uri, callback: (ApiResult<UploadResult>) -> R): ApiRequestHandle {
        val mime = mimeTypeOf(uri)
        return upload("uploadImage", emptyMap(), "image.${extensionOf(mime)}", UploadImageBody(mime, this, uri), type<UploadResult>(), callback)
    }

    /** The signed-in user's album; the page size is pageSize, else limit. */
    fun <R> photos(page: Int = 1, limit: Int = 0, pageSize: Int = 0, callback: (ApiResult<PhotoPage>) -> R): ApiRequestHandle =
        post("photos", params("userId" to null, "page" to page, "pageSize" to if (pageSize > 0) pageSize else limit),
            type<PhotoPage>(), callback)

    /**
     * All three values are sent as given; unlike the signed-in overload there is no fallback
     * between page size and limit.
     */
    fun <R> photos(userId: String, page: Int, pageSize: Int, callback: (ApiResult<PhotoPage>) -> R): ApiRequestHandle =
        post("photos", params("userId" to userId, "page" to page, "pageSize" to pageSize), type<PhotoPage>(), callback)

    /**
     * Java-style overload; callbackOf turns the Callback into the ApiResult lambda that the Kotlin
     * overload expects.
     */
    fun photos(userId: String, page: Int, pageSize: Int, callback: Callback<PhotoPage>): ApiRequestHandle =
        photos(userId, page, pageSize, callbackOf(callback))

    /**
     * A List is written by Gson as a JSON array, so the body is {"image_ids": [...]} in the list's
     * order.
     */
    fun <R> registerPhotos(imageIds: List<String>, callback: (ApiResult<PhotoUploadResult>) -> R): ApiRequestHandle =
        post("registerPhotos", params("imageIds" to imageIds), type<PhotoUploadResult>(), callback)

    /**
     * Each photo mutation below sends only photo_id and reads a PhotoMutationResult.
     */
    fun <R> setPrimaryPhoto(photoId: String, callback: (ApiResult<PhotoMutationResult>) -> R): ApiRequestHandle =
        post("setPrimaryPhoto", params("photoId" to photoId), type<PhotoMutationResult>(), callback)

    fun <R> setPhotoCover(photoId: String, callback: (ApiResult<PhotoMutationResult>) -> R): ApiRequestHandle =
        post("setPhotoCover", params("photoId" to photoId), type<PhotoMutationResult>(), callback)

    fun <R> deletePhoto(photoId: String, callback: (ApiResult<PhotoMutationResult>) -> R): ApiRequestHandle =
        post("deletePhoto", params("photoId" to photoId), type<PhotoMutationResult>(), callback)

    /**
     * Sends only photo_id; the reply is read as PhotoLikeResult.
     */
    fun <R> likePhoto(photoId: String, callback: (ApiResult<PhotoLikeResult>) -> R): ApiRequestHandle =
        post("likePhoto", params("photoId" to photoId), type<PhotoLikeResult>(), callback)

    /**
     * Deferred form: the lambda keeps photoId and sends nothing until PendingRequest.enqueue is
     * called.
     */
    fun likePhoto(photoId: String): PendingRequest<PhotoLikeResult> = PendingRequest { likePhoto(photoId, it) }

    // ---- people and relations ----

    fun <R> personDetail(personId: String, callback: (ApiResult<RemotePerson>) -> R): ApiRequestHandle =
        post("personDetail", params("personId" to personId), type<RemotePerson>(), callback)

    /** The matches go through PersonCache, which hands back the home-screen form. */
    fun <R> searchPeople(query: String, callback: (ApiResult<List<HomePerson>>) -> R): ApiRequestHandle =
        postParsed("searchPeople", params("query" to query), { json ->
            PersonCache.cachePeople(ApiEnvelopeParser.payload<PeoplePage>(json).people)
        }, callback)

    /** Recommended people for one home route (ALL, FEATURED, NEARBY), one page at a time. */
    fun <R> recommendedPeople(route: String, callback: (ApiResult<PeoplePage>) -> R): ApiRequestHandle =
        post("recommendations", params("route" to route.uppercase(), "page" to 1, "pageSize" to 20), type<PeoplePage>(), callback)

    /** Nearest first. */
    fun <R> nearby(page: Int, callback: (ApiResult<NearbyPage>) -> R): ApiRequestHandle =
        postParsed("nearby", params("page" to page), { json ->
            ApiEnvelopeParser.payload<NearbyPage>(json).let { it.copy(entries = it.entries.sortedWith(NearbyDistanceComparator<RemoteNearbyPerson>())) }
        }, callback)

    /**
     * Result-style callback: resultCallback maps Failure to Result.failure holding a
     * QinghuanApiException; the data is read by ApiEnvelopeParser.socialPage.
     */
    @JvmName("following")
    internal fun following(page: Int, callback: (Result<RemoteSocialPage>) -> Unit): ApiRequestHandle =
        postParsed("following", params("page" to page), ApiEnvelopeParser::socialPage, resultCallback(callback))

    /**
     * Same parser and callback shape as following, differing only in the member name.
     */
    @JvmName("fans")
    internal fun fans(page: Int, callback: (Result<RemoteSocialPage>) -> Unit): ApiRequestHandle =
        postParsed("fans", params("page" to page), ApiEnvelopeParser::socialPage, resultCallback(callback))

    /**
     * Unlike following and fans it also sends page_size, and the data goes through
     * VisitorsSocialPageFunction over ApiEnvelopeParser.
     */
    @JvmName("visitors")
    internal fun visitors(page: Int, pageSize: Int, callback: (Result<RemoteSocialPage>) -> Unit): ApiRequestHandle =
        postParsed("visitors", params("page" to page, "pageSize" to pageSize), { VisitorsSocialPageFunction(ApiEnvelopeParser).invoke(it) },
            resultCallback(callback))

    /**
     * Sends only person_id; the server toggles, so sending twice turns the follow back.
     */
    fun <R> toggleFollow(personId: String, callback: (ApiResult<FollowResult>) -> R): ApiRequestHandle =
        post("toggleFollow", params("personId" to personId), type<FollowResult>(), callback)

    /**
     * The Boolean goes out as a JSON true or false under show_guarding_me.
     */
    fun <R> guardRelationships(showGuardingMe: Boolean, page: Int, pageSize: Int, callback: (ApiResult<RemoteGuardPage>) -> R): ApiRequestHandle =
        post("guardRelationships", params("showGuardingMe" to showGuardingMe, "page" to page, "pageSize" to pageSize),
            type<RemoteGuardPage>(), callback)

    /** The levels come lowest first. */
    fun <R> relationshipStatus(peerId: String, callback: (ApiResult<RemoteRelationshipStatus>) -> R): ApiRequestHandle =
        postParsed("relationshipStatus", params("peerId" to peerId), { json ->
            ApiEnvelopeParser.payload<RemoteRelationshipStatus>(json).let { it.copy(levels = it.levels.sortedWith(RelationshipLevelComparator<RemoteIntimacyLevel>())) }
        }, callback)

    /**
     * This endpoint names its page size per_page rather than page_size.
     */
    fun <R> blacklist(page: Int, perPage: Int, callback: (ApiResult<BlacklistPage>) -> R): ApiRequestHandle =
        post("blacklist", params("page" to page, "perPage" to perPage), type<BlacklistPage>(), callback)

    /**
     * Sends user_id; like toggleFollow the server flips the current state.
     */
    fun <R> toggleBlock(userId: String, callback: (ApiResult<BlockResult>) -> R): ApiRequestHandle =
        post("toggleBlock", params("userId" to userId), type<BlockResult>(), callback)

    // ---- settings ----

    fun <R> stealthSettings(callback: (ApiResult<RemoteStealthSettings>) -> R): ApiRequestHandle =
        post("stealthSettings", params(), type<RemoteStealthSettings>(), callback)

    /**
     * The Set is written as a JSON array in the set's iteration order; the reply is the saved
     * settings.
     */
    fun <R> saveStealthSettings(stealth: Boolean, hiddenIds: Set<String>, callback: (ApiResult<RemoteStealthSettings>) -> R): ApiRequestHandle =
        post("saveStealthSettings", params("stealth" to stealth, "hiddenIds" to hiddenIds), type<RemoteStealthSettings>(), callback)

    /**
     * Reads the three charge values that saveChargeSettings writes.
     */
    fun <R> chargeSettings(callback: (ApiResult<RemoteChargeSettings>) -> R): ApiRequestHandle =
        post("chargeSettings", params(), type<RemoteChargeSettings>(), callback)

    /**
     * The three prices go out as JSON numbers under message, voice and video.
     */
    fun <R> saveChargeSettings(message: Int, voice: Int, video: Int, callback: (ApiResult<RemoteChargeSettings>) -> R): ApiRequestHandle =
        post("saveChargeSettings", params("message" to message, "voice" to voice, "video" to video), type<RemoteChargeSettings>(), callback)

    /**
     * No parameters; the same RemoteSollatixSettings model is returned by the text, media and
     * quick-phrase saves.
     */
    fun <R> sollatixSettings(callback: (ApiResult<RemoteSollatixSettings>) -> R): ApiRequestHandle =
        post("sollatixSettings", params(), type<RemoteSollatixSettings>(), callback)

    /**
     * request_id and text go out together; the reply is the settings after the change.
     */
    fun <R> submitSollatixText(requestId: String, text: String, callback: (ApiResult<RemoteSollatixSettings>) -> R): ApiRequestHandle =
        post("submitSollatixText", params("requestId" to requestId, "text" to text), type<RemoteSollatixSettings>(), callback)

    /**
     * A null durationSeconds is still written, as "duration_seconds": null, because the shared
     * Gson has serializeNulls.
     */
    fun <R> submitSollatixMedia(
        requestId: String,
        type: String,
        url: String,
        durationSeconds: Int?,
        callback: (ApiResult<RemoteSollatixSettings>) -> R,
    ): ApiRequestHandle =
        postParsed("submitSollatixMedia", params("requestId" to requestId, "type" to type, "url" to url, "durationSeconds" to durationSeconds),
            { json -> ApiEnvelopeParser.payload<RemoteSollatixSettings>(json) }, callback)

    /**
     * Sends target_user_id and reads SollatixStatus for that user.
     */
    fun <R> sollatixStatus(targetUserId: String, callback: (ApiResult<SollatixStatus>) -> R): ApiRequestHandle =
        post("sollatixStatus", params("targetUserId" to targetUserId), type<SollatixStatus>(), callback)

    /** Sent with the proof's token; a proof that no longer matches the stored session is Unauthorized. */
    fun <R> sendSollatixGreetingForSession(
        sessionProof: SessionProof,
        targetUserId: String,
        requestId: String,
        callback: (ApiResult<SollatixGreetingResult>) -> R,
    ): ApiRequestHandle {
        // The proof is compared with the stored session before anything is sent; a mismatch is
        // delivered as Unauthorized through deliverNow without a network call.
        if (!sessionProof.matches(sessionStore.loadSession())) return deliverNow(callback, ApiFailure.Unauthorized())
        // sessionToken wins over the stored token in execute, so the request carries the proof's
        // token even if the store has changed since the check.
        return post("sendSollatixGreetingForSession", params("targetUserId" to targetUserId, "requestId" to requestId),
            type<SollatixGreetingResult>(), callback, sessionToken = sessionProof.sessionToken)
    }

    /**
     * The city goes out as a plain string and the reply body is ignored.
     */
    fun <R> updateCurrentCity(city: String, callback: (ApiResult<Unit>) -> R): ApiRequestHandle =
        post("updateCurrentCity", params("city" to city), UNIT, callback)

    /**
     * The full status, including any failed-attempt and lock fields, comes only from this read;
     * the switch calls below reset those fields to 0.
     */
    fun <R> teenagerMode(callback: (ApiResult<TeenagerModeStatus>) -> R): ApiRequestHandle =
        post("teenagerMode", params(), type<TeenagerModeStatus>(), callback)

    /**
     * The PIN is sent as text in the body; the reply goes through teenagerModeMutation rather than
     * a direct Gson type.
     */
    fun <R> enableTeenagerMode(requestId: String, pin: String, callback: (ApiResult<TeenagerModeStatus>) -> R): ApiRequestHandle =
        postParsed("enableTeenagerMode", params("requestId" to requestId, "pin" to pin), ::teenagerModeMutation, callback)

    /**
     * Same parse as enableTeenagerMode; the server decides whether the PIN matches.
     */
    fun <R> disableTeenagerMode(requestId: String, pin: String, callback: (ApiResult<TeenagerModeStatus>) -> R): ApiRequestHandle =
        postParsed("disableTeenagerMode", params("requestId" to requestId, "pin" to pin), ::teenagerModeMutation, callback)

    /** The reply of a switch is its mutation result; a switch that went through leaves no failed attempts or lock. */
    private fun teenagerModeMutation(json: JsonElement): TeenagerModeStatus =
        ApiEnvelopeParser.payload<TeenagerModeMutationResult>(json).let { TeenagerModeStatus(it.enabled, it.updatedAtSeconds, 0, 0L) }

    /**
     * Reads the setting that savePrivacySetting writes.
     */
    fun <R> privacySetting(callback: (ApiResult<RemotePrivacySetting>) -> R): ApiRequestHandle =
        post("privacySetting", params(), type<RemotePrivacySetting>(), callback)

    /**
     * hide_city is sent as a JSON Boolean with the request_id.
     */
    fun <R> savePrivacySetting(requestId: String, hideCity: Boolean, callback: (ApiResult<RemotePrivacySetting>) -> R): ApiRequestHandle =
        post("savePrivacySetting", params("requestId" to requestId, "hideCity" to hideCity), type<RemotePrivacySetting>(), callback)

    /**
     * Returns the setting object that saveNotificationSetting later sends back.
     */
    fun <R> notificationSetting(callback: (ApiResult<RemoteNotificationSetting>) -> R): ApiRequestHandle =
        post("notificationSetting", params(), type<RemoteNotificationSetting>(), callback)

    /** The reply is the mutation result; the caller gets the setting the server now holds. */
    fun <R> saveNotificationSetting(requestId: String, setting: RemoteNotificationSetting, callback: (ApiResult<RemoteNotificationSetting>) -> R): ApiRequestHandle =
        postParsed("saveNotificationSetting", params("requestId" to requestId, "setting" to setting), { json ->
            ApiEnvelopeParser.payload<NotificationSettingMutationResult>(json).setting
        }, callback)

    // ---- message center ----

    fun <R> centerMessages(category: Int, tab: String?, page: Int, onResult: (ApiResult<MessagePage>) -> R): ApiRequestHandle =
        post("centerMessages", params("category" to category, "tab" to tab, "page" to page), type<MessagePage>(), onResult)

    /**
     * Only the page number is sent; the page size is left to the server.
     */
    fun <R> closeFriends(page: Int, onResult: (ApiResult<CloseFriendPage>) -> R): ApiRequestHandle =
        post("closeFriends", params("page" to page), type<CloseFriendPage>(), onResult)

    /**
     * No parameters; the summary is read from the data object.
     */
    fun <R> messageSummary(callback: (ApiResult<MessageSummary>) -> R): ApiRequestHandle =
        post("messageSummary", params(), type<MessageSummary>(), callback)

    /**
     * Marks a single message by message_id.
     */
    fun <R> readCenterMessage(messageId: String, callback: (ApiResult<MessageMutationResult>) -> R): ApiRequestHandle =
        post("readCenterMessage", params("messageId" to messageId), type<MessageMutationResult>(), callback)

    /**
     * scope is sent unchanged; the server decides which messages it covers.
     */
    fun <R> readAllCenterMessages(scope: String, callback: (ApiResult<MessageMutationResult>) -> R): ApiRequestHandle =
        post("readAllCenterMessages", params("scope" to scope), type<MessageMutationResult>(), callback)

    /**
     * A null tab is sent as "tab": null, not dropped.
     */
    fun <R> clearCenterMessages(category: String, tab: String?, callback: (ApiResult<MessageMutationResult>) -> R): ApiRequestHandle =
        post("clearCenterMessages", params("category" to category, "tab" to tab), type<MessageMutationResult>(), callback)

    // ---- chat ----

    /** Oldest first, ties by message id. */
    fun <R> chatHistory(peerUserId: String, beforeId: String? = null, syncCursor: String? = null, callback: (ApiResult<ChatHistoryPage>) -> R): ApiRequestHandle =
        postParsed("chatHistory", params("peerUserId" to peerUserId, "beforeId" to beforeId, "syncCursor" to syncCursor), { json ->
            val order = ChatMessageIdComparator<RemoteChatMessage>(ChatMessageCreatedAtComparator<RemoteChatMessage>())
            (QinghuanApiFunction1(19).invoke(json) as ChatHistoryPage).let {
                // messages and newMessages are sorted independently, so they are never merged; the
                // sort runs in parse, on the OkHttp callback thread, before delivery.
                it.copy(messages = it.messages.sortedWith(order), newMessages = it.newMessages.sortedWith(order))
            }
        }, callback)

    /** Pinned first, then the newest, then the larger person id. */
    fun <R> conversations(callback: (ApiResult<ConversationPage>) -> R): ApiRequestHandle =
        postParsed("conversations", params(), { json ->
            ApiEnvelopeParser.payload<ConversationPage>(json).let {
                // sortedWith is stable, so conversations equal under all three keys keep the order
                // the server sent them in.
                it.copy(conversations = it.conversations.sortedWith(ConversationPersonIdDescendingComparator<RemoteConversation>(
                    ConversationTimeDescendingComparator<RemoteConversation>(ConversationPinnedDescendingComparator<RemoteConversation>()))))
            }
        }, callback)

    /**
     * Reads the remark, mute and pin state for one peer.
     */
    fun <R> conversationSetting(peerUserId: String, callback: (ApiResult<RemoteConversationSetting>) -> R): ApiRequestHandle =
        post("conversationSetting", params("peerUserId" to peerUserId), type<RemoteConversationSetting>(), callback)

    /**
     * The setting object is flattened into separate fields; a null remarkName is sent as JSON
     * null.
     */
    fun <R> updateConversationSetting(requestId: String, setting: RemoteConversationSetting, callback: (ApiResult<ConversationSettingMutationResult>) -> R): ApiRequestHandle =
        post("updateConversationSetting", params("requestId" to requestId, "peerUserId" to setting.peerUserId, "remarkName" to setting.remarkName,
            "muted" to setting.muted, "pinned" to setting.pinned), type<ConversationSettingMutationResult>(), callback)

    /**
     * The list is sent as a JSON array; the reply is the full sollatix settings, not just the
     * phrases.
     */
    fun <R> saveQuickPhrases(phrases: List<String>, callback: (ApiResult<RemoteSollatixSettings>) -> R): ApiRequestHandle =
        post("saveQuickPhrases", params("phrases" to phrases), type<RemoteSollatixSettings>(), callback)

    /**
     * through_message_id tells the server up to which message the conversation counts as read.
     */
    fun <R> readConversation(requestId: String, peerUserId: String, throughMessageId: String, callback: (ApiResult<ReadConversationResult>) -> R): ApiRequestHandle =
        post("readConversation", params("requestId" to requestId, "peerUserId" to peerUserId, "throughMessageId" to throughMessageId),
            type<ReadConversationResult>(), callback)

    /**
     * request_id travels with the text, together with target_user_id.
     */
    fun <R> sendText(targetUserId: String, text: String, requestId: String, callback: (ApiResult<TextSendResult>) -> R): ApiRequestHandle =
        post("sendText", params("targetUserId" to targetUserId, "text" to text, "requestId" to requestId), type<TextSendResult>(), callback)

    /**
     * The MIME type and extension go in as plain form fields ahead of the file; for extension
     * "m4a" the file part is named media.m4a.
     */
    fun <R> uploadChatMedia(mimeType: String, extension: String, file: File, callback: (ApiResult<UploadResult>) -> R): ApiRequestHandle =
        upload("uploadChatMedia", mapOf("mime_type" to mimeType, "extension" to extension), "media.$extension",
            PrivateMediaUploadBody(mimeType, file), type<UploadResult>(), callback)

    /**
     * Sent after uploadChatMedia, using the URL it returned as media_url; duration_seconds is a
     * number and cannot be null here.
     */
    fun <R> sendMedia(
        targetUserId: String,
        requestId: String,
        type: String,
        mediaUrl: String,
        durationSeconds: Int,
        callback: (ApiResult<MediaSendResult>) -> R,
    ): ApiRequestHandle =
        post("sendMedia", params("targetUserId" to targetUserId, "requestId" to requestId, "type" to type, "mediaUrl" to mediaUrl,
            "durationSeconds" to durationSeconds), type<MediaSendResult>(), callback)

    /**
     * Identifies the message by peer_user_id and message_id; the reply is the updated message.
     */
    fun <R> revokeChatMessage(requestId: String, peerUserId: String, messageId: String, callback: (ApiResult<RemoteChatMessageUpdate>) -> R): ApiRequestHandle =
        post("revokeChatMessage", params("requestId" to requestId, "peerUserId" to peerUserId, "messageId" to messageId),
            type<RemoteChatMessageUpdate>(), callback)

    /**
     * No parameters; the catalog comes back as parsed.
     */
    fun <R> emojiPackageCatalog(callback: (ApiResult<EmojiPackageCatalog>) -> R): ApiRequestHandle =
        post("emojiPackageCatalog", params(), type<EmojiPackageCatalog>(), callback)

    // ---- dynamics ----

    fun <R> dynamicFeed(scope: String, page: Int, callback: (ApiResult<DynamicPage>) -> R): ApiRequestHandle =
        post("dynamicFeed", params("scope" to scope, "page" to page), type<DynamicPage>(), callback)

    /**
     * dismissed is sent as a Boolean, so the same call both hides and restores one forum item.
     */
    fun <R> dismissDynamic(requestId: String, forumId: String, dismissed: Boolean, callback: (ApiResult<DynamicDismissMutationResult>) -> R): ApiRequestHandle =
        post("dismissDynamic", params("requestId" to requestId, "forumId" to forumId, "dismissed" to dismissed), type<DynamicDismissMutationResult>(), callback)

    /**
     * Restores every dismissed item at once; the reply is a DynamicDismissRestoreResult.
     */
    fun <R> restoreDismissedDynamics(requestId: String, callback: (ApiResult<DynamicDismissRestoreResult>) -> R): ApiRequestHandle =
        post("restoreDismissedDynamics", params("requestId" to requestId), type<DynamicDismissRestoreResult>(), callback)

    /**
     * Summary of what has been dismissed; no parameters.
     */
    fun <R> dismissedDynamicSummary(callback: (ApiResult<DynamicDismissSummary>) -> R): ApiRequestHandle =
        post("dismissedDynamicSummary", params(), type<DynamicDismissSummary>(), callback)

    /**
     * A toggle, so a repeated call flips the like back.
     */
    fun <R> toggleDynamicLike(postId: String, callback: (ApiResult<DynamicLikeResult>) -> R): ApiRequestHandle =
        post("toggleDynamicLike", params("postId" to postId), type<DynamicLikeResult>(), callback)

    /**
     * The reply body is not read; only the code counts.
     */
    fun <R> deleteDynamic(postId: String, callback: (ApiResult<Unit>) -> R): ApiRequestHandle =
        post("deleteDynamic", params("postId" to postId), UNIT, callback)

    /**
     * image_urls goes out as a JSON array and idempotency_key as text; the reply body is not read.
     */
    fun <R> publishDynamic(idempotencyKey: String, text: String, imageUrls: List<String>, callback: (ApiResult<Unit>) -> R): ApiRequestHandle =
        post("publishDynamic", params("idempotencyKey" to idempotencyKey, "text" to text, "imageUrls" to imageUrls), UNIT, callback)

    // ---- encounter and matching ----

    fun <R> encounterQuota(callback: (ApiResult<EncounterQuotaStatus>) -> R): ApiRequestHandle =
        post("encounterQuota", params(), type<EncounterQuotaStatus>(), callback)

    /**
     * The request_id goes with target_user_id; the reply is read as EncounterConsumeResult.
     */
    fun <R> consumeEncounter(requestId: String, targetUserId: String, callback: (ApiResult<EncounterConsumeResult>) -> R): ApiRequestHandle =
        post("consumeEncounter", params("requestId" to requestId, "targetUserId" to targetUserId), type<EncounterConsumeResult>(), callback)

    /**
     * mode is sent as given; the reply is read as SpeedMatchResult.
     */
    fun <R> speedMatch(mode: String, callback: (ApiResult<SpeedMatchResult>) -> R): ApiRequestHandle =
        post("speedMatch", params("mode" to mode), type<SpeedMatchResult>(), callback)

    /**
     * Per-target status; only target_user_id is sent.
     */
    fun <R> recommendationStatus(targetUserId: String, callback: (ApiResult<RecommendationStatus>) -> R): ApiRequestHandle =
        post("recommendationStatus", params("targetUserId" to targetUserId), type<RecommendationStatus>(), callback)

    // ---- gifts, coins and payments ----

    /** Gifts by weight, ties by id; gifts without a weight after them in the server's order. */
    fun <R> giftCatalog(callback: (ApiResult<GiftCatalogResult>) -> R): ApiRequestHandle =
        postParsed("giftCatalog", params(), { json ->
            (QinghuanApiFunction1(6).invoke(json) as GiftCatalogResult).let { catalog ->
                val (weighted, unweighted) = catalog.gifts.partition { it.weight != null }
                // Gifts with a null weight are split off before sorting and appended in their
                // original order; e.g. [A(null), B(w), C(w)] becomes sorted(B, C) followed by A.
                catalog.copy(gifts = weighted.sortedWith(GiftIdComparator<RemoteGift>(GiftWeightComparator<RemoteGift>())) + unweighted)
            }
        }, callback)

    /**
     * quantity goes out as a JSON number; the body also carries gift_id and recipient_id.
     */
    fun <R> sendGift(requestId: String, giftId: String, quantity: Int, recipientId: String, callback: (ApiResult<GiftSendResult>) -> R): ApiRequestHandle =
        post("sendGift", params("requestId" to requestId, "giftId" to giftId, "quantity" to quantity, "recipientId" to recipientId),
            type<GiftSendResult>(), callback)

    /**
     * Read-only status; no parameters.
     */
    fun <R> checkinStatus(callback: (ApiResult<CheckinStatus>) -> R): ApiRequestHandle =
        post("checkinStatus", params(), type<CheckinStatus>(), callback)

    /**
     * A null message is sent as JSON null.
     */
    fun <R> claimCheckin(message: String?, callback: (ApiResult<CheckinClaim>) -> R): ApiRequestHandle =
        post("claimCheckin", params("message" to message), type<CheckinClaim>(), callback)

    /**
     * Coin log pages use page and page_size, unlike the blacklist's per_page.
     */
    fun <R> coinLogs(page: Int, pageSize: Int, callback: (ApiResult<AssetLogPage>) -> R): ApiRequestHandle =
        post("coinLogs", params("page" to page, "pageSize" to pageSize), type<AssetLogPage>(), callback)

    /**
     * No parameters; the reply is read as PaymentConfig.
     */
    fun <R> paymentConfig(callback: (ApiResult<PaymentConfig>) -> R): ApiRequestHandle =
        post("paymentConfig", params(), type<PaymentConfig>(), callback)

    /** Plans cheapest first. */
    fun <R> rechargeCatalog(callback: (ApiResult<RechargeCatalog>) -> R): ApiRequestHandle =
        postParsed("rechargeCatalog", params(), { json ->
            ApiEnvelopeParser.payload<RechargeCatalog>(json).let { it.copy(plans = it.plans.sortedWith(RechargePriceComparator<RechargePlan>())) }
        }, callback)

    /**
     * The body is request_id, plan_id and channel; the reply carries the order to pay.
     */
    fun <R> createRechargeOrder(requestId: String, planId: String, channel: String, callback: (ApiResult<PaymentOrderCreation>) -> R): ApiRequestHandle =
        post("createRechargeOrder", params("requestId" to requestId, "planId" to planId, "channel" to channel),
            type<PaymentOrderCreation>(), callback)

    /** The plans come inside an object, under "plans"; cheapest first, ties by id. */
    fun <R> membershipPlans(callback: (ApiResult<List<RemoteMembershipPlan>>) -> R): ApiRequestHandle =
        postParsed("membershipPlans", params(), { json ->
            @Suppress("UNCHECKED_CAST")
            val plans = QinghuanApiCallWithKey({ key: Any?, data: Any? ->
                ApiEnvelopeParser.payload<List<RemoteMembershipPlan>>((data as JsonElement).asJsonObject.get(key as String))
            }, "plans", 0).invoke(json) as List<RemoteMembershipPlan>
            // The plans come from data.plans: data that is not an object makes asJsonObject throw,
            // and a missing plans key reaches payload as JsonNull and fails requireNotNull; either
            // ends as a PAYLOAD parse failure.
            plans.sortedWith(MembershipPlanIdComparator<RemoteMembershipPlan>(MembershipPlanPriceComparator<RemoteMembershipPlan>()))
        }, callback)

    /**
     * Same form as createRechargeOrder, for a membership plan.
     */
    fun <R> createMembershipOrder(requestId: String, planId: String, channel: String, callback: (ApiResult<PaymentOrderCreation>) -> R): ApiRequestHandle =
        post("createMembershipOrder", params("requestId" to requestId, "planId" to planId, "channel" to channel),
            type<PaymentOrderCreation>(), callback)

    /**
     * Only order_no is sent; the reply is read as PaymentLaunch.
     */
    fun <R> paymentLaunch(orderNo: String, callback: (ApiResult<PaymentLaunch>) -> R): ApiRequestHandle =
        post("paymentLaunch", params("orderNo" to orderNo), type<PaymentLaunch>(), callback)

    /**
     * Polls one order by order_no.
     */
    fun <R> paymentOrderStatus(orderNo: String, callback: (ApiResult<PaymentOrderStatus>) -> R): ApiRequestHandle =
        post("paymentOrderStatus", params("orderNo" to orderNo), type<PaymentOrderStatus>(), callback)

    /**
     * No parameters; the reply is read as RechargeWarningStatus.
     */
    fun <R> rechargeWarningStatus(callback: (ApiResult<RechargeWarningStatus>) -> R): ApiRequestHandle =
        post("rechargeWarningStatus", params(), type<RechargeWarningStatus>(), callback)

    /**
     * A null installationId is still sent, as "installation_id": null.
     */
    fun <R> confirmRechargeWarning(
        requestId: String,
        docVersion: String,
        installationId: String?,
        appVersion: String,
        deviceName: String,
        callback: (ApiResult<RechargeWarningConfirmation>) -> R,
    ): ApiRequestHandle =
        post("confirmRechargeWarning", params("requestId" to requestId, "docVersion" to docVersion, "installationId" to installationId,
            "appVersion" to appVersion, "deviceName" to deviceName), type<RechargeWarningConfirmation>(), callback)

    /**
     * Fields are written in snake_case by hand because multipart parts do not go through params;
     * side "front" gives the file part front.jpg.
     */
    fun <R> uploadRechargeWarningDocument(
        clientDocumentId: String,
        confirmationId: String,
        side: String,
        file: File,
        callback: (ApiResult<RechargeWarningDocumentUpload>) -> R,
    ): ApiRequestHandle =
        uploadParsed("uploadRechargeWarningDocument",
            mapOf("client_document_id" to clientDocumentId, "confirmation_id" to confirmationId, "side" to side),
            "$side.jpg", RechargeWarningDocumentBody(file), { RechargeWarningDocumentUploadFunction(ApiEnvelopeParser).invoke(it) }, callback)

    /**
     * The two MD5 strings are sent as given; no hashing happens here.
     */
    fun <R> submitRechargeWarning(
        clientSubmissionNonce: String,
        confirmationId: String,
        idCardFrontMd5: String,
        idCardBackMd5: String,
        callback: (ApiResult<RechargeWarningSubmission>) -> R,
    ): ApiRequestHandle =
        post("submitRechargeWarning", params("clientSubmissionNonce" to clientSubmissionNonce, "confirmationId" to confirmationId,
            "idCardFrontMd5" to idCardFrontMd5, "idCardBackMd5" to idCardBackMd5), type<RechargeWarningSubmission>(), callback)

    /**
     * Same page shape as coinLogs, for revenue.
     */
    fun <R> revenueLogs(page: Int, pageSize: Int, callback: (ApiResult<AssetLogPage>) -> R): ApiRequestHandle =
        post("revenueLogs", params("page" to page, "pageSize" to pageSize), type<AssetLogPage>(), callback)

    /**
     * The data goes through WithdrawalInfoFunction over ApiEnvelopeParser.
     */
    fun <R> withdrawalInfo(callback: (ApiResult<WithdrawalInfo>) -> R): ApiRequestHandle =
        postParsed("withdrawalInfo", params(), { WithdrawalInfoFunction(ApiEnvelopeParser).invoke(it) }, callback)

    /**
     * The data goes through WithdrawalPageFunction over ApiEnvelopeParser.
     */
    fun <R> withdrawals(page: Int, pageSize: Int, callback: (ApiResult<WithdrawalPage>) -> R): ApiRequestHandle =
        postParsed("withdrawals", params("page" to page, "pageSize" to pageSize), { WithdrawalPageFunction(ApiEnvelopeParser).invoke(it) }, callback)

    /**
     * payeeAccount and payeeName may be null and are then sent as JSON null.
     */
    fun <R> submitWithdrawal(
        requestId: String,
        optionId: String,
        payeeAccount: String?,
        payeeName: String?,
        callback: (ApiResult<WithdrawalMutationResult>) -> R,
    ): ApiRequestHandle =
        post("submitWithdrawal", params("requestId" to requestId, "optionId" to optionId, "payeeAccount" to payeeAccount,
            "payeeName" to payeeName), type<WithdrawalMutationResult>(), callback)

    /**
     * No parameters; the reply is read as AlipayBindingStatus.
     */
    fun <R> alipayBindingStatus(callback: (ApiResult<AlipayBindingStatus>) -> R): ApiRequestHandle =
        post("alipayBindingStatus", params(), type<AlipayBindingStatus>(), callback)

    /**
     * No parameters; the reply is read as AlipayBindingPreparation.
     */
    fun <R> prepareAlipayBinding(callback: (ApiResult<AlipayBindingPreparation>) -> R): ApiRequestHandle =
        post("prepareAlipayBinding", params(), type<AlipayBindingPreparation>(), callback)

    /**
     * state and auth_code are sent as given; the reply is the new binding status.
     */
    fun <R> completeAlipayBinding(state: String, authCode: String, callback: (ApiResult<AlipayBindingStatus>) -> R): ApiRequestHandle =
        post("completeAlipayBinding", params("state" to state, "authCode" to authCode), type<AlipayBindingStatus>(), callback)

    // ---- invitations and records ----

    fun <R> inviteOverview(callback: (ApiResult<InviteOverview>) -> R): ApiRequestHandle =
        post("inviteOverview", params(), type<InviteOverview>(), callback)

    /**
     * Paged with page and page_size.
     */
    fun <R> inviteEarnings(page: Int, pageSize: Int, callback: (ApiResult<InviteIncomePage>) -> R): ApiRequestHandle =
        post("inviteEarnings", params("page" to page, "pageSize" to pageSize), type<InviteIncomePage>(), callback)

    /**
     * Paged with page and page_size.
     */
    fun <R> inviteCount(page: Int, pageSize: Int, callback: (ApiResult<InviteCountPage>) -> R): ApiRequestHandle =
        post("inviteCount", params("page" to page, "pageSize" to pageSize), type<InviteCountPage>(), callback)

    /**
     * image_urls goes out as a JSON array in list order.
     */
    fun <R> submitBindRecord(targetUserId: String, nickname: String, imageUrls: List<String>, callback: (ApiResult<BindSubmitResult>) -> R): ApiRequestHandle =
        post("submitBindRecord", params("targetUserId" to targetUserId, "nickname" to nickname, "imageUrls" to imageUrls), type<BindSubmitResult>(), callback)

    /**
     * This list uses per_page rather than page_size.
     */
    fun <R> bindRecords(page: Int, perPage: Int, callback: (ApiResult<BindRecordPage>) -> R): ApiRequestHandle =
        post("bindRecords", params("page" to page, "perPage" to perPage), type<BindRecordPage>(), callback)

    @JvmName("safetyRecords")
    internal fun <R> safetyRecords(page: Int, perPage: Int, callback: (ApiResult<SafetyRecordPage>) -> R): ApiRequestHandle =
        post("safetyRecords", params("page" to page, "perPage" to perPage), type<SafetyRecordPage>(), callback)

    /**
     * id, kind and client_request_id identify the record; the reply body is not read.
     */
    fun <R> revokeSafetyRecord(id: String, kind: String, clientRequestId: String, callback: (ApiResult<Unit>) -> R): ApiRequestHandle =
        post("revokeSafetyRecord", params("id" to id, "kind" to kind, "clientRequestId" to clientRequestId), UNIT, callback)

    @JvmName("submitSafetyReport")
    internal fun <R> submitSafetyReport(
        targetId: String,
        targetUserId: String,
        category: String,
        content: String,
        imageUrls: List<String>,
        callback: (ApiResult<SafetySubmitResult>) -> R,
    ): ApiRequestHandle =
        post("submitSafetyReport", params("targetId" to targetId, "targetUserId" to targetUserId, "category" to category,
            "content" to content, "imageUrls" to imageUrls), type<SafetySubmitResult>(), callback)

    /**
     * A null imageUrl is sent as "image_url": null.
     */
    @JvmName("submitSafetyFeedback")
    internal fun <R> submitSafetyFeedback(
        clientRequestId: String,
        category: String,
        content: String,
        contact: String,
        imageUrl: String?,
        callback: (ApiResult<SafetySubmitResult>) -> R,
    ): ApiRequestHandle =
        post("submitSafetyFeedback", params("clientRequestId" to clientRequestId, "category" to category, "content" to content, "contact" to contact,
            "imageUrl" to imageUrl), type<SafetySubmitResult>(), callback)

    /**
     * Sends event_id and request_key; the reply body is not read.
     */
    fun <R> readSafetyEvent(eventId: String, requestKey: String, callback: (ApiResult<Unit>) -> R): ApiRequestHandle =
        post("readSafetyEvent", params("eventId" to eventId, "requestKey" to requestKey), UNIT, callback)

    // ---- realtime ----

    fun tencentBootstrap(handler: ApiResultHandler<TencentBootstrap>): ApiRequestHandle =
        post("tencentBootstrap", params(), type<TencentBootstrap>(), { result ->
            when (result) {
                is ApiResult.Success -> handler.onSuccess(result.value)
                is ApiResult.Failure -> handler.onFailure(result.error)
            }
        })

    /**
     * callId defaults to null and is then sent as "call_id": null rather than left out.
     */
    fun <R> pendingRealtimeCall(callId: String? = null, callback: (ApiResult<PendingRealtimeCall>) -> R): ApiRequestHandle =
        post("pendingRealtimeCall", params("callId" to callId), type<PendingRealtimeCall>(), callback)

    /**
     * Each realtime member below sends room_id, and the mutations also a request_id.
     */
    fun <R> realtimeCallStatus(roomId: String, callback: (ApiResult<RealtimeCall>) -> R): ApiRequestHandle =
        post("realtimeCallStatus", params("roomId" to roomId), type<RealtimeCall>(), callback)

    /**
     * all_resources_ready goes out as a JSON Boolean alongside the status text.
     */
    fun <R> realtimeCallHeartbeat(roomId: String, status: String, allResourcesReady: Boolean, callback: (ApiResult<RealtimeCall>) -> R): ApiRequestHandle =
        post("realtimeCallHeartbeat", params("roomId" to roomId, "status" to status, "allResourcesReady" to allResourcesReady),
            type<RealtimeCall>(), callback)

    /**
     * Accept, reject, finish and cancel share one form and the RealtimeCallMutation reply.
     */
    fun <R> acceptRealtimeCall(requestId: String, roomId: String, callback: (ApiResult<RealtimeCallMutation>) -> R): ApiRequestHandle =
        post("acceptRealtimeCall", params("requestId" to requestId, "roomId" to roomId), type<RealtimeCallMutation>(), callback)

    /**
     * Same form as acceptRealtimeCall.
     */
    fun <R> rejectRealtimeCall(requestId: String, roomId: String, callback: (ApiResult<RealtimeCallMutation>) -> R): ApiRequestHandle =
        post("rejectRealtimeCall", params("requestId" to requestId, "roomId" to roomId), type<RealtimeCallMutation>(), callback)

    /**
     * Same form as acceptRealtimeCall.
     */
    fun <R> finishRealtimeCall(requestId: String, roomId: String, callback: (ApiResult<RealtimeCallMutation>) -> R): ApiRequestHandle =
        post("finishRealtimeCall", params("requestId" to requestId, "roomId" to roomId), type<RealtimeCallMutation>(), callback)

    /**
     * Same form as acceptRealtimeCall.
     */
    fun <R> cancelRealtimeCall(requestId: String, roomId: String, callback: (ApiResult<RealtimeCallMutation>) -> R): ApiRequestHandle =
        post("cancelRealtimeCall", params("requestId" to requestId, "roomId" to roomId), type<RealtimeCallMutation>(), callback)

    /**
     * A new call is keyed by target_user_id and mode instead of a room.
     */
    fun <R> createRealtimeCall(requestId: String, targetUserId: String, mode: String, callback: (ApiResult<RealtimeCallMutation>) -> R): ApiRequestHandle =
        post("createRealtimeCall", params("requestId" to requestId, "targetUserId" to targetUserId, "mode" to mode),
            type<RealtimeCallMutation>(), callback)

    /**
     * Only room_id is sent; the reply is read as PreparedRealtimeCall.
     */
    fun <R> prepareRealtimeCall(roomId: String, callback: (ApiResult<PreparedRealtimeCall>) -> R): ApiRequestHandle =
        post("prepareRealtimeCall", params("roomId" to roomId), type<PreparedRealtimeCall>(), callback)

    /**
     * The page size is fixed at 20; only the page number varies.
     */
    fun <R> callHistory(page: Int, callback: (ApiResult<RemoteCallHistoryPage>) -> R): ApiRequestHandle =
        post("callHistory", params("page" to page, "pageSize" to 20), type<RemoteCallHistoryPage>(), callback)

    /**
     * The reply body is not read; a failure is delivered like any other.
     */
    fun <R> onlineHeartbeat(callback: (ApiResult<Unit>) -> R): ApiRequestHandle = post("onlineHeartbeat", params(), UNIT, callback)

    // ---- helpers used by the upload bodies and parsers ----

    /** Size of the content behind uri, or -1 when the provider does not say. */
    fun contentLengthOf(uri: Uri): Long {
        // The first attempt asks the provider for OpenableColumns.SIZE; a missing row or a null
        // column gives null, and any exception is swallowed to null as well.
        val fromQuery = runCatching {
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
            }
        }.getOrNull()
        // A size of 0 counts as known and is returned; only null or negative moves on to the
        // descriptor.
        if (fromQuery != null && fromQuery >= 0L) return fromQuery
        // The fallback opens a read descriptor; a negative length, a null descriptor or any
        // exception all end as -1.
        return runCatching {
            // use closes the descriptor once its length is read.
            appContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull()?.takeIf { it >= 0L } ?: -1L
    }

    /**
     * Used as the parse step of profile replies; it writes to the session store, so it runs on the
     * OkHttp callback thread before delivery.
     */
    fun currentProfileUpdateResult(element: JsonElement): ProfileUpdateResult {
        // If the payload fails to parse, the exception leaves before the store is touched, so no
        // partial user is written.
        val result = ApiEnvelopeParser.payload<ProfileUpdateResult>(element)
        // A changed user is written back to the stored session, keeping its token.
        sessionStore.updateUser(result.user)
        // The caller gets the same object whose user was just stored.
        return result
    }

    /**
     * Only image/ types are kept: "video/mp4" or a null type both become "image/jpeg".
     */
    private fun mimeTypeOf(uri: Uri): String =
        appContext.contentResolver.getType(uri)?.lowercase(Locale.ROOT)?.takeIf { it.startsWith("image/") } ?: "image/jpeg"

    /**
     * Any type not listed, such as image/jpeg or image/heic, gets the jpg extension.
     */
    private fun extensionOf(mime: String): String = when (mime) {
        "image/png" -> "png"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        else -> "jpg"
    }

    // ---- transport ----

    private fun <T> post(
        member: String,
        form: Map<String, Any?>,
        type: Type,
        callback: (ApiResult<T>) -> Any?,
        includeToken: Boolean = true,
        sessionToken: String? = null,
        headerCheck: ((Response) -> Unit)? = null,
    ): ApiRequestHandle = postParsed(member, form, { json -> parsePayload<T>(json, type) }, callback, includeToken, sessionToken, headerCheck)

    /**
     * Shared by post and every member with its own parse; the form may hold any value Gson can
     * write.
     */
    private fun <T> postParsed(
        member: String,
        form: Map<String, Any?>,
        parse: (JsonElement) -> T,
        callback: (ApiResult<T>) -> Any?,
        includeToken: Boolean = true,
        sessionToken: String? = null,
        headerCheck: ((Response) -> Unit)? = null,
    ): ApiRequestHandle {
        // When the endpoint is not READY, no request is built; the configuration failure goes out
        // through deliverNow.
        val url = endpointUrl(member) ?: return deliverNow(callback, configurationFailure())
        // Written by the shared Gson, so null values stay in the body and nested objects such as
        // RemoteNotificationSetting get snake_case field names.
        val body = ApiEnvelopeParser.gson.toJson(form).toRequestBody(JSON)
        // The body is always application/json; the Accept header asks for JSON back.
        val request = Request.Builder().url(url).post(body).header("Accept", "application/json").build()
        // Token choice, sending and reply handling are all left to execute.
        return execute(request, parse, callback, includeToken, sessionToken, headerCheck)
    }

    /**
     * The upload counterpart of post; the Gson type is turned into a parse step the same way.
     */
    private fun <T> upload(
        member: String,
        fields: Map<String, String?>,
        fileName: String,
        file: RequestBody,
        type: Type,
        callback: (ApiResult<T>) -> Any?,
    ): ApiRequestHandle = uploadParsed(member, fields, fileName, file, { json -> parsePayload<T>(json, type) }, callback)

    /**
     * Fields arrive already named in snake_case; they do not pass through params.
     */
    private fun <T> uploadParsed(
        member: String,
        fields: Map<String, String?>,
        fileName: String,
        file: RequestBody,
        parse: (JsonElement) -> T,
        callback: (ApiResult<T>) -> Any?,
    ): ApiRequestHandle {
        // The same READY check as postParsed.
        val url = endpointUrl(member) ?: return deliverNow(callback, configurationFailure())
        // A multipart/form-data body, built in field order.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            // Null fields are left out here, unlike JSON forms, where they are sent as null.
            fields.forEach { (name, value) -> if (value != null) addFormDataPart(name, value) }
            // The file part is added last, always under the name file.
            addFormDataPart("file", fileName, file)
        }.build()
        // The multipart body carries its own content type; only Accept is set here.
        val request = Request.Builder().url(url).post(body).header("Accept", "application/json").build()
        // Uploads always ask for the stored token and never have a header check.
        return execute(request, parse, callback, true, null, null)
    }

    /**
     * Every request funnels through here; it returns at once, and the result arrives later through
     * deliver.
     */
    private fun <T> execute(
        request: Request,
        parse: (JsonElement) -> T,
        callback: (ApiResult<T>) -> Any?,
        includeToken: Boolean,
        sessionToken: String?,
        headerCheck: ((Response) -> Unit)?,
    ): ApiRequestHandle {
        // An explicit sessionToken wins; otherwise the stored token is used, and a failing or
        // empty store gives an empty string.
        val token = sessionToken ?: runCatching { sessionStore.loadSession()?.token }.getOrNull().orEmpty()
        // The request actually sent is the one returned by applySessionToken, so logs and checks
        // use signed.
        val signed = ApiRequestAuthenticationRules.applySessionToken(request, token, includeToken)
        // One gate per request, shared by both OkHttp callbacks and the returned handle.
        val gate = ApiCallCancellationGate()
        // All requests share the lazily built http client.
        val call = http.newCall(signed)
        // OkHttp calls back on its own thread; parse work runs there, and only delivery moves to
        // the main thread.
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call reports nothing; the gate would drop it anyway, but this also
                // skips the log line.
                if (call.isCanceled()) return
                // Only the encoded path is logged, not the query, the headers or the body.
                Log.w(TAG, "request failed: ${signed.url.encodedPath}", e)
                // Every IOException becomes the same Network failure with a fixed user message.
                deliver(gate, callback, ApiResult.Failure(ApiFailure.Network("网络连接失败，请检查网络后重试")))
            }

            // Reached for any HTTP status; status handling happens in handleResponse.
            override fun onResponse(call: Call, response: Response) {
                // use closes the response even when handleResponse returns early or throws.
                val result = response.use { handleResponse(it, parse, headerCheck) }
                // Delivered even for errors; only a cancelled gate stops it.
                deliver(gate, callback, result)
            }
        })
        // Cancel is meant to be called on the main thread, where deliver checks the gate.
        return ApiRequestHandle {
            // The gate is closed first, so a result already posted to the main handler is dropped.
            gate.cancel()
            // Cancelling the call then stops any network work still running.
            call.cancel()
        }
    }

    /**
     * Every step returns a Failure instead of throwing; only the final parse produces a Success.
     */
    private fun <T> handleResponse(
        response: Response,
        parse: (JsonElement) -> T,
        headerCheck: ((Response) -> Unit)?,
    ): ApiResult<T> {
        (QinghuanApiFunction1(12).invoke(response) as ApiFailure?)?.let { return ApiResult.Failure(it) }
        // The body is read as UTF-8 up to MAX_BODY_BYTES; a larger or unreadable body fails here.
        val text = try {
            // MAX_BODY_BYTES is 8 MiB, 8,388,608 bytes.
            ApiResponseBodyRules.readUtf8(response.body, MAX_BODY_BYTES)
        } catch (e: Exception) {
            // Body failures are kind 0, a rejected response.
            return ApiResult.Failure(parseFailure(0, ApiResponseParsingStage.BODY, e))
        }
        // The envelope must be a JSON object with an integer code; anything else lands in the
        // catch below.
        val envelope = try {
            @Suppress("UNCHECKED_CAST")
            QinghuanApiFunction1(5).invoke(text) as ApiEnvelope<JsonElement>
        } catch (e: Exception) {
            return ApiResult.Failure(
                when {
                    // An unreadable body with HTTP 401 is still Unauthorized; any other non-2xx is
                    // a Network failure, and a 2xx becomes an ENVELOPE parse failure.
                    response.code == 401 -> ApiFailure.Unauthorized()
                    // A non-2xx with no readable envelope gets this fixed user message.
                    !response.isSuccessful -> ApiFailure.Network("服务器暂时不可用，请稍后重试")
                    else -> parseFailure(0, ApiResponseParsingStage.ENVELOPE, e)
                }
            )
        }
        // HTTP 401 overrides the envelope: a 401 response whose body says {"code":1} is treated as
        // code 401.
        val code = if (response.code == 401) 401 else envelope.code
        // ApiUnauthorizedResponsePolicy sees both the code and the message before any business
        // handling.
        if (ApiUnauthorizedResponsePolicy.isUnauthorized(code, envelope.msg)) return ApiResult.Failure(ApiFailure.Unauthorized())
        // This runs before the HTTP status test, so an HTTP 500 carrying {"code":0,"msg":...}
        // becomes a Business failure with the server's message.
        if (code != SUCCESS_CODE) {
            // The message shown to the user is whatever ApiBusinessMessagePolicy makes of
            // envelope.msg.
            return ApiResult.Failure(ApiFailure.Business(code, ApiBusinessMessagePolicy.userMessage(envelope.msg)))
        }
        // Code 1 with a non-2xx HTTP status is still refused, as a Network failure.
        if (!response.isSuccessful) return ApiResult.Failure(ApiFailure.Network("服务器暂时不可用，请稍后重试"))
        // The header check runs only for replies that are otherwise successful.
        try {
            // A header check signals rejection by throwing; its return value is ignored.
            headerCheck?.invoke(response)
        } catch (e: Exception) {
            // Header problems are kind 0, like body and envelope problems.
            return ApiResult.Failure(parseFailure(0, ApiResponseParsingStage.HEADERS, e))
        }
        // A missing or null data becomes JsonNull, so the URL check and parse always get an
        // element.
        val data = envelope.data ?: JsonNull.INSTANCE
        // Any result but true from the URL check rejects the whole reply before parse runs.
        if (QinghuanApiFunction2(10).invoke(data, QinghuanApiFunction1(23).invoke(response)) != true) {
            // URL problems count as payload faults, kind 1, at the REMOTE_URL stage.
            return ApiResult.Failure(parseFailure(1, ApiResponseParsingStage.REMOTE_URL, IllegalStateException("untrusted url in payload")))
        }
        // Parse runs last, so a parse step with side effects, such as currentProfileUpdateResult,
        // only runs on a reply that passed every check.
        return try {
            // Any exception from parse, including "empty payload", becomes a PAYLOAD parse
            // failure.
            ApiResult.Success(parse(data))
        } catch (e: Exception) {
            // Parse failures are kind 1, a rejected payload.
            ApiResult.Failure(parseFailure(1, ApiResponseParsingStage.PAYLOAD, e))
        }
    }

    /** Kind 0 for a rejected response, 1 for a rejected payload. */
    private fun parseFailure(kind: Int, stage: ApiResponseParsingStage, error: Throwable): ApiFailure =
        QinghuanApiFunction2(kind).invoke(stage, error) as ApiFailure

    /**
     * Returns null for any endpoint state other than READY; callers turn that into a configuration
     * failure.
     */
    private fun endpointUrl(member: String): String? {
        // Read on every request, so a changed endpoint setting takes effect on the next call.
        val endpoint = ActivityUtils.currentEndpoint(appContext)
        // A null here makes postParsed and uploadParsed deliver configurationFailure without
        // building a request.
        if (endpoint.state != app.endpoint.EndpointState.READY) return null
        // For member "loginWithCode" the URL is normalizedBaseUrl + "api/login_with_code"; the
        // base is used as it is given.
        return endpoint.normalizedBaseUrl + "api/" + snakeCase(member)
    }

    /**
     * The endpoint's own message is used unless blank, in which case a fixed text stands in.
     */
    private fun configurationFailure(): ApiFailure =
        ApiFailure.Configuration(ActivityUtils.currentEndpoint(appContext).message.ifBlank { "接口地址未配置" })

    /**
     * Used for failures found before any request exists; it still posts through the main handler,
     * so the callback never runs inside the calling method.
     */
    private fun <T> deliverNow(callback: (ApiResult<T>) -> Any?, failure: ApiFailure): ApiRequestHandle {
        // A fresh gate lets the returned handle cancel this delivery too.
        val gate = ApiCallCancellationGate()
        // The failure is wrapped as ApiResult.Failure before posting.
        deliver(gate, callback, ApiResult.Failure(failure))
        // Cancelling before the posted runnable runs drops the callback; there is no call to
        // cancel.
        return ApiRequestHandle { gate.cancel() }
    }

    /**
     * Shared state for all clients: the main handler, the lazy OkHttp client and the singleton.
     */
    companion object {
        /**
         * Tag for the Log.w lines in execute and the parse-failure functions.
         */
        private const val TAG = "QinghuanApiClient"
        /**
         * Any other envelope code, 0 included, is a Business failure unless the unauthorized
         * policy claims it first.
         */
        private const val SUCCESS_CODE = 1
        /**
         * Handed to readUtf8 as the limit for one reply body.
         */
        private const val MAX_BODY_BYTES = 8L * 1024L * 1024L
        /**
         * Media type of every JSON request body.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * Sentinel compared in parsePayload; a member passing UNIT never has its data parsed.
         */
        private val UNIT: Type = Unit::class.java
        /**
         * Lazy so the Handler is built on first delivery; it is bound to the main Looper whatever
         * thread creates it.
         */
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        /**
         * Built once, on first use, from QinghuanClientSupplier and cast to OkHttpClient.
         */
        @Suppress("UNCHECKED_CAST")
        private val http: OkHttpClient by lazy { QinghuanClientSupplier().invoke() as OkHttpClient }

        @Volatile
        private var instance: QinghuanApiClient? = null

        /** The shared transport. */
        @JvmStatic
        fun supplyClient(): OkHttpClient = QinghuanHttpClientFactory.create()

        /** A client over the app's endpoint setting. */
        @JvmStatic
        fun fromAssets(context: Context): QinghuanApiClient = getInstance(context)

        /**
         * Double-checked: the first caller's application context builds the client, and later
         * contexts are ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): QinghuanApiClient =
            instance ?: synchronized(this) { instance ?: QinghuanApiClient(context.applicationContext).also { instance = it } }

        /**
         * Posts with no gate, so this delivery cannot be cancelled.
         */
        @JvmStatic
        fun <T> deliverResult(callback: (ApiResult<T>) -> Any?, result: ApiResult<T>) {
            // The callback runs later on the main thread even when called from it.
            mainHandler.post { callback(result) }
        }

        /**
         * Used by execute and deliverNow for every result they produce.
         */
        private fun <T> deliver(gate: ApiCallCancellationGate, callback: (ApiResult<T>) -> Any?, result: ApiResult<T>) {
            // The gate is checked when the runnable runs on the main thread, not when it is
            // posted.
            mainHandler.post { gate.runIfActive { callback(result) } }
        }

        /**
         * An anonymous TypeToken keeps type arguments, so type<List<HomePerson>>() keeps its
         * element type.
         */
        private inline fun <reified T> type(): Type = object : TypeToken<T>() {}.type

        /**
         * Keys become snake_case ("pageSize" to "page_size"), insertion order is kept, and null
         * values stay in the map and reach the body as JSON null.
         */
        private fun params(vararg pairs: Pair<String, Any?>): Map<String, Any?> =
            linkedMapOf(*pairs.map { (name, value) -> snakeCase(name) to value }.toTypedArray())

        /** loginWithCode -> login_with_code; the same rule as the payload field names. */
        internal fun snakeCase(name: String): String =
            name.replace(Regex("([A-Z])"), "_$1").lowercase(Locale.ROOT)

        /**
         * The UNIT check comes before any Gson work, so Unit members accept any data, null
         * included.
         */
        @Suppress("UNCHECKED_CAST")
        private fun <T> parsePayload(element: JsonElement, type: Type): T =
            if (type == UNIT) Unit as T else ApiEnvelopeParser.payload(element, type)

        /**
         * Adapts a Java-style Callback to the lambda form; every Failure reaches onFailure wrapped
         * as QinghuanApiException.
         */
        internal fun <T> callbackOf(callback: Callback<T>): (ApiResult<T>) -> Unit = { result ->
            when (result) {
                is ApiResult.Success -> callback.onSuccess(result.value)
                is ApiResult.Failure -> callback.onFailure(QinghuanApiException(result.error))
            }
        }

        /**
         * Same adaptation for kotlin.Result callbacks; the error is wrapped the same way.
         */
        private fun <T> resultCallback(callback: (Result<T>) -> Unit): (ApiResult<T>) -> Unit = { result ->
            when (result) {
                is ApiResult.Success -> callback(Result.success(result.value))
                is ApiResult.Failure -> callback(Result.failure(QinghuanApiException(result.error)))
            }
        }

        // ---- response checks and parse steps, reached through QinghuanApiFunction1/2 ----

        /** appVersion: HTTP 200, application/json, Cache-Control no-store. */
        @JvmStatic
        fun responseLambda3(response: Response): Any {
            // Hands the status code, Content-Type and Cache-Control to
            // AppVersionMetadataResponseRules, which rejects by throwing.
            AppVersionMetadataResponseRules.requireSafeMetadataResponse(
                response.code, response.header("Content-Type"), response.header("Cache-Control"),
            )
            // Unit only means the rules did not throw.
            return Unit
        }

        /** oneClickRuntimeConfig: Cache-Control no-store. */
        @JvmStatic
        fun responseLambda4(response: Response): Any {
            // A missing or unacceptable Cache-Control makes requireNoStore throw.
            OneClickBootstrapResponseRules.requireNoStore(response.header("Cache-Control"))
            // Unit only means the header passed.
            return Unit
        }

        /**
         * Throws for non-object text or a missing code; a string code " 7 " reads as 7, a
         * non-numeric time as 0 and a null data as null.
         */
        @JvmStatic
        fun textLambda5(text: String): ApiEnvelope<JsonElement> = ApiEnvelopeParser.envelope(text)

        /**
         * Logs the stage and the cause, then returns a generic Parsing failure, so the cause never
         * reaches the user.
         */
        @JvmStatic
        @JvmName("parseFailureLambda0")
        internal fun parseFailureLambda0(stage: ApiResponseParsingStage, error: Throwable): ApiFailure {
            // The exception is written to the log at warning level only.
            Log.w(TAG, "response rejected at $stage", error)
            // A fresh Parsing failure, carrying no stage or cause.
            return ApiFailure.Parsing()
        }

        /**
         * Same shape as parseFailureLambda0, logged as a payload rejection.
         */
        @JvmStatic
        @JvmName("parseFailureLambda1")
        internal fun parseFailureLambda1(stage: ApiResponseParsingStage, error: Throwable): ApiFailure {
            // The log line differs from parseFailureLambda0 only in its wording.
            Log.w(TAG, "payload rejected at $stage", error)
            // Callers cannot tell a payload rejection from a response rejection by the returned
            // failure.
            return ApiFailure.Parsing()
        }

        /** Every absolute URL in the payload must share the request's origin. */
        @JvmStatic
        fun jsonArgLambda10(data: JsonElement, requestUrl: HttpUrl): Boolean =
            RemotePayloadUrlPolicy.hasOnlyTrustedRemoteUrls(data, requestUrl)

        // Payload parsers by model, for the function objects in QinghuanApiFunction1.
        @JvmStatic
        fun jsonLambda0(data: JsonElement): AuthUser = ApiEnvelopeParser.payload(data)

        /**
         * Each jsonLambdaN parses data into one model with the shared Gson; a null result fails
         * with "empty payload".
         */
        @JvmStatic
        fun jsonLambda2(data: JsonElement): AppVersionInfo = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for GiftCatalogResult.
         */
        @JvmStatic
        fun jsonLambda6(data: JsonElement): GiftCatalogResult = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for OneClickRuntimeConfig.
         */
        @JvmStatic
        fun jsonLambda8(data: JsonElement): OneClickRuntimeConfig = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for PhotoPage.
         */
        @JvmStatic
        fun jsonLambda9(data: JsonElement): PhotoPage = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for UploadResult.
         */
        @JvmStatic
        fun jsonLambda10(data: JsonElement): UploadResult = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for RemotePerson.
         */
        @JvmStatic
        fun jsonLambda11(data: JsonElement): RemotePerson = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for FollowResult.
         */
        @JvmStatic
        fun jsonLambda13(data: JsonElement): FollowResult = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for RemoteStealthSettings.
         */
        @JvmStatic
        fun jsonLambda14(data: JsonElement): RemoteStealthSettings = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for RemoteChargeSettings.
         */
        @JvmStatic
        fun jsonLambda15(data: JsonElement): RemoteChargeSettings = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for RemoteSollatixSettings.
         */
        @JvmStatic
        fun jsonLambda16(data: JsonElement): RemoteSollatixSettings = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for TeenagerModeStatus.
         */
        @JvmStatic
        fun jsonLambda17(data: JsonElement): TeenagerModeStatus = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for MessagePage.
         */
        @JvmStatic
        fun jsonLambda18(data: JsonElement): MessagePage = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for ChatHistoryPage.
         */
        @JvmStatic
        fun jsonLambda19(data: JsonElement): ChatHistoryPage = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for TextSendResult.
         */
        @JvmStatic
        fun jsonLambda20(data: JsonElement): TextSendResult = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for MediaSendResult.
         */
        @JvmStatic
        fun jsonLambda21(data: JsonElement): MediaSendResult = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for DynamicPage.
         */
        @JvmStatic
        fun jsonLambda22(data: JsonElement): DynamicPage = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for RealtimeCall.
         */
        @JvmStatic
        fun jsonLambda24(data: JsonElement): RealtimeCall = ApiEnvelopeParser.payload(data)

        /**
         * Same Gson parse for PendingRealtimeCall.
         */
        @JvmStatic
        fun jsonLambda26(data: JsonElement): PendingRealtimeCall = ApiEnvelopeParser.payload(data)

        /** A payload that carries nothing the caller reads. */
        @JvmStatic
        fun jsonLambda1(data: JsonElement): Any = Unit

        /** Rejects any 3xx before the body is read. */
        @JvmStatic
        fun responseLambda12(response: Response): ApiFailure? = ApiHttpResponseRules.redirectFailure(response.code)

        /** The URL the response came from, the origin payload URLs are checked against. */
        @JvmStatic
        fun responseLambda23(response: Response): HttpUrl = response.request.url

        /**
         * Returns the Cache-Control header, or null when the response has none.
         */
        @JvmStatic
        fun responseLambda25(response: Response): String? = response.header("Cache-Control")

        /**
         * True only for ApiResult.Success.
         */
        @JvmStatic
        fun resultLambda7(result: ApiResult<*>): Boolean = result.isSuccess

        /**
         * Each jsonTextLambdaN below reads one named field as text through fieldText; data that is
         * not a JSON object gives "".
         */
        @JvmStatic
        fun jsonTextLambda2(data: JsonElement, name: String): String = fieldText(data, name)

        /**
         * Same field read as jsonTextLambda2.
         */
        @JvmStatic
        fun jsonTextLambda5(data: JsonElement, name: String): String = fieldText(data, name)

        /**
         * Same field read as jsonTextLambda2.
         */
        @JvmStatic
        fun jsonTextLambda6(data: JsonElement, name: String): String = fieldText(data, name)

        /**
         * Same field read as jsonTextLambda2.
         */
        @JvmStatic
        fun jsonTextLambda7(data: JsonElement, name: String): String = fieldText(data, name)

        /**
         * Same field read as jsonTextLambda2.
         */
        @JvmStatic
        fun jsonTextLambda8(data: JsonElement, name: String): String = fieldText(data, name)

        /**
         * Same field read as jsonTextLambda2.
         */
        @JvmStatic
        fun jsonTextLambda9(data: JsonElement, name: String): String = fieldText(data, name)

        /**
         * Same field read as jsonTextLambda2.
         */
        @JvmStatic
        fun jsonTextLambda11(data: JsonElement, name: String): String = fieldText(data, name)

        /**
         * Same field read as jsonTextLambda2.
         */
        @JvmStatic
        fun jsonTextLambda12(data: JsonElement, name: String): String = fieldText(data, name)

        /**
         * Same field read as jsonTextLambda2.
         */
        @JvmStatic
        fun jsonTextLambda13(data: JsonElement, name: String): String = fieldText(data, name)

        /**
         * Same field read as jsonTextLambda2.
         */
        @JvmStatic
        fun jsonTextLambda14(data: JsonElement, name: String): String = fieldText(data, name)

        /**
         * Same field read as jsonTextLambda2.
         */
        @JvmStatic
        fun jsonTextLambda15(data: JsonElement, name: String): String = fieldText(data, name)

        /**
         * An object with "amount": "12.5" gives "12.50", and an object missing the field gives
         * "0.00", but data that is not an object gives "", not "0.00".
         */
        @JvmStatic
        fun jsonTextLambda3(data: JsonElement, name: String): String =
            (data as? JsonObject)?.let { ApiEnvelopeParser.readMoneyText(it, name) }.orEmpty()

        /**
         * A non-object, a missing field, text such as "abc" or a non-finite number all give 0.0.
         */
        @JvmStatic
        fun jsonTextLambda4(data: JsonElement, name: String): Double =
            (data as? JsonObject)?.let { ApiEnvelopeParser.readDecimal(it, name) } ?: 0.0

        /**
         * Passes the key and the whole element to the callback, unchanged.
         */
        @JvmStatic
        fun keyedJsonLambda0(callback: Function2<String, JsonElement, Any?>, key: String, data: JsonElement): Any? =
            callback(key, data)

        /**
         * Reads the key's text first, so the callback gets the field value rather than the
         * element; a non-object gives "".
         */
        @JvmStatic
        fun keyedJsonLambda1(callback: Function2<String, String, Any?>, key: String, data: JsonElement): Any? =
            callback(key, fieldText(data, key))

        /**
         * Reads through JsonFieldReader with a single-name array; a non-object or a null result
         * gives "".
         */
        private fun fieldText(data: JsonElement, name: String): String =
            (data as? JsonObject)?.let { JsonFieldReader(it).text(arrayOf(name)) }.orEmpty()

        /**
         * Parses value straight into RemoteSollatixMedia with the shared Gson; a JSON null fails
         * with "empty payload".
         */
        @JvmStatic
        fun toRemoteSollatixMedia(client: QinghuanApiClient, value: JsonElement): RemoteSollatixMedia =
            ApiEnvelopeParser.payload(value)
    }
}

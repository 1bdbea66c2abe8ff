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
    val appContext: Context = context.applicationContext
    private val sessionStore = AuthSessionStore(appContext)

    /** Listener form of a callback, for Java-style callers. */
    interface Callback<T> {
        fun onSuccess(value: T)
        fun onFailure(error: QinghuanApiException)
    }

    /** A request that is sent once enqueue is called. */
    class PendingRequest<T> internal constructor(private val start: ((ApiResult<T>) -> Unit) -> ApiRequestHandle) {
        fun enqueue(callback: Callback<T>): ApiRequestHandle = start(callbackOf(callback))
    }

    // ---- account and session ----

    fun appVersion(versionCode: Int, versionName: String, callback: (ApiResult<AppVersionInfo>) -> Unit): ApiRequestHandle =
        post("appVersion", params("versionCode" to versionCode, "versionName" to versionName), type<AppVersionInfo>(), callback,
            includeToken = false, headerCheck = ::responseLambda3)

    fun currentUser(callback: (ApiResult<AuthUser>) -> Unit): ApiRequestHandle =
        post("currentUser", params(), type<AuthUser>(), callback)

    fun loginWithCode(mobile: String, code: String, callback: (ApiResult<AuthUser>) -> Unit): ApiRequestHandle =
        post("loginWithCode", params("mobile" to mobile, "code" to code), type<AuthUser>(), callback, includeToken = false)

    fun loginPassword(request: LoginRequest, callback: (ApiResult<AuthUser>) -> Unit): ApiRequestHandle =
        post("loginPassword", params("mobile" to request.mobile, "password" to request.password), type<AuthUser>(), callback,
            includeToken = false)

    internal fun sendLoginCode(mobile: String, callback: (ApiResult<SmsSendReceipt>) -> Unit): ApiRequestHandle =
        post("sendLoginCode", params("mobile" to mobile), type<SmsSendReceipt>(), callback, includeToken = false)

    fun oneClickRuntimeConfig(callback: (ApiResult<OneClickRuntimeConfig>) -> Unit): ApiRequestHandle =
        post("oneClickRuntimeConfig", params(), type<OneClickRuntimeConfig>(), callback, includeToken = false,
            headerCheck = ::responseLambda4)

    fun logout(callback: (ApiResult<Unit>) -> Unit): ApiRequestHandle = post("logout", params(), UNIT, callback)

    fun changePassword(currentPassword: String, newPassword: String, callback: (ApiResult<Unit>) -> Unit): ApiRequestHandle =
        post("changePassword", params("currentPassword" to currentPassword, "newPassword" to newPassword), UNIT, callback)

    fun changeMobile(currentCode: String, newMobile: String, newCode: String, callback: (ApiResult<MobileChangeResult>) -> Unit): ApiRequestHandle =
        post("changeMobile", params("currentCode" to currentCode, "newMobile" to newMobile, "newCode" to newCode),
            type<MobileChangeResult>(), callback)

    internal fun revokeAccountSession(sessionId: String, requestId: String, callback: (ApiResult<SessionRevokeResult>) -> Unit): ApiRequestHandle =
        post("revokeAccountSession", params("sessionId" to sessionId, "requestId" to requestId), type<SessionRevokeResult>(), callback)

    fun submitAccountCancellation(requestId: String, callback: (ApiResult<AccountCancellationApplication>) -> Unit): ApiRequestHandle =
        post("submitAccountCancellation", params("requestId" to requestId), type<AccountCancellationApplication>(), callback)

    // ---- profile ----

    fun setupProfile(gender: String, nickname: String, birthday: String, invitor: String?, callback: (ApiResult<AuthUser>) -> Unit): ApiRequestHandle =
        post("setupProfile", params("gender" to gender, "nickname" to nickname, "birthday" to birthday, "invitor" to invitor),
            type<AuthUser>(), callback)

    /** The form is ApiRequestContract.profileUpdate(request): only the fields that are set. */
    fun updateProfile(request: ProfileUpdateRequest, callback: (ApiResult<ProfileUpdateResult>) -> Unit): ApiRequestHandle =
        postParsed("updateProfile", ApiRequestContract.profileUpdate(request), { ProfileUpdateFunction(this).invoke(it) }, callback)

    fun uploadAvatar(uri: Uri, callback: (ApiResult<AuthUser>) -> Unit): ApiRequestHandle {
        val mime = mimeTypeOf(uri)
        return upload("uploadAvatar", emptyMap(), "avatar.${extensionOf(mime)}", UploadImageBody(mime, this, uri), type<AuthUser>(), callback)
    }

    fun updateAvatar(url: String, callback: (ApiResult<ProfileUpdateResult>) -> Unit): ApiRequestHandle =
        postParsed("updateAvatar", params("url" to url), { AvatarProfileUpdateFunction(this).invoke(it) }, callback)

    fun randomNickname(callback: (ApiResult<String>) -> Unit): ApiRequestHandle = post("randomNickname", params(), type<String>(), callback)

    fun submitAvatarReview(url: String, callback: (ApiResult<ProfileUpdateResult>) -> Unit): ApiRequestHandle =
        postParsed("submitAvatarReview", params("url" to url), { AvatarProfileUpdateFunction(this).invoke(it) }, callback)

    fun submitNicknameReview(name: String, callback: (ApiResult<ProfileUpdateResult>) -> Unit): ApiRequestHandle =
        postParsed("submitNicknameReview", params("name" to name), { ProfileUpdateFunction(this).invoke(it) }, callback)

    fun submitRealNameReview(realName: String, idCardNo: String, callback: (ApiResult<Unit>) -> Unit): ApiRequestHandle =
        post("submitRealNameReview", params("realName" to realName, "idCardNo" to idCardNo), UNIT, callback)

    fun submitRealPersonReview(reviewPath: String, callback: (ApiResult<Unit>) -> Unit): ApiRequestHandle {
        val form = runCatching { ApiRequestContract.realPersonReview(reviewPath) }.getOrElse {
            return deliverNow(callback, ApiFailure.Business(0, "照片路径无效，请重新上传"))
        }
        return post("submitRealPersonReview", form, UNIT, callback)
    }

    fun uploadImage(uri: Uri, callback: (ApiResult<UploadResult>) -> Unit): ApiRequestHandle {
        val mime = mimeTypeOf(uri)
        return upload("uploadImage", emptyMap(), "image.${extensionOf(mime)}", UploadImageBody(mime, this, uri), type<UploadResult>(), callback)
    }

    /** The signed-in user's album; the page size is pageSize, else limit. */
    fun photos(page: Int = 1, limit: Int = 0, pageSize: Int = 0, callback: (ApiResult<PhotoPage>) -> Unit): ApiRequestHandle =
        post("photos", params("userId" to null, "page" to page, "pageSize" to if (pageSize > 0) pageSize else limit),
            type<PhotoPage>(), callback)

    fun photos(userId: String, page: Int, pageSize: Int, callback: (ApiResult<PhotoPage>) -> Unit): ApiRequestHandle =
        post("photos", params("userId" to userId, "page" to page, "pageSize" to pageSize), type<PhotoPage>(), callback)

    fun photos(userId: String, page: Int, pageSize: Int, callback: Callback<PhotoPage>): ApiRequestHandle =
        photos(userId, page, pageSize, callbackOf(callback))

    fun registerPhotos(imageIds: List<String>, callback: (ApiResult<PhotoUploadResult>) -> Unit): ApiRequestHandle =
        post("registerPhotos", params("imageIds" to imageIds), type<PhotoUploadResult>(), callback)

    fun setPrimaryPhoto(photoId: String, callback: (ApiResult<PhotoMutationResult>) -> Unit): ApiRequestHandle =
        post("setPrimaryPhoto", params("photoId" to photoId), type<PhotoMutationResult>(), callback)

    fun setPhotoCover(photoId: String, callback: (ApiResult<PhotoMutationResult>) -> Unit): ApiRequestHandle =
        post("setPhotoCover", params("photoId" to photoId), type<PhotoMutationResult>(), callback)

    fun deletePhoto(photoId: String, callback: (ApiResult<PhotoMutationResult>) -> Unit): ApiRequestHandle =
        post("deletePhoto", params("photoId" to photoId), type<PhotoMutationResult>(), callback)

    fun likePhoto(photoId: String, callback: (ApiResult<PhotoLikeResult>) -> Unit): ApiRequestHandle =
        post("likePhoto", params("photoId" to photoId), type<PhotoLikeResult>(), callback)

    fun likePhoto(photoId: String): PendingRequest<PhotoLikeResult> = PendingRequest { likePhoto(photoId, it) }

    // ---- people and relations ----

    fun personDetail(personId: String, callback: (ApiResult<RemotePerson>) -> Unit): ApiRequestHandle =
        post("personDetail", params("personId" to personId), type<RemotePerson>(), callback)

    /** The matches go through PersonCache, which hands back the home-screen form. */
    fun searchPeople(query: String, callback: (ApiResult<List<HomePerson>>) -> Unit): ApiRequestHandle =
        postParsed("searchPeople", params("query" to query), { json ->
            PersonCache.cachePeople(ApiEnvelopeParser.payload<PeoplePage>(json).people)
        }, callback)

    internal fun following(page: Int, callback: (Result<RemoteSocialPage>) -> Unit): ApiRequestHandle =
        postParsed("following", params("page" to page), ApiEnvelopeParser::socialPage, resultCallback(callback))

    internal fun fans(page: Int, callback: (Result<RemoteSocialPage>) -> Unit): ApiRequestHandle =
        postParsed("fans", params("page" to page), ApiEnvelopeParser::socialPage, resultCallback(callback))

    internal fun visitors(page: Int, pageSize: Int, callback: (Result<RemoteSocialPage>) -> Unit): ApiRequestHandle =
        postParsed("visitors", params("page" to page, "pageSize" to pageSize), { VisitorsSocialPageFunction(ApiEnvelopeParser).invoke(it) },
            resultCallback(callback))

    fun toggleFollow(personId: String, callback: (ApiResult<FollowResult>) -> Unit): ApiRequestHandle =
        post("toggleFollow", params("personId" to personId), type<FollowResult>(), callback)

    fun guardRelationships(showGuardingMe: Boolean, page: Int, pageSize: Int, callback: (ApiResult<RemoteGuardPage>) -> Unit): ApiRequestHandle =
        post("guardRelationships", params("showGuardingMe" to showGuardingMe, "page" to page, "pageSize" to pageSize),
            type<RemoteGuardPage>(), callback)

    fun relationshipStatus(peerId: String, callback: (ApiResult<RemoteRelationshipStatus>) -> Unit): ApiRequestHandle =
        post("relationshipStatus", params("peerId" to peerId), type<RemoteRelationshipStatus>(), callback)

    fun blacklist(page: Int, perPage: Int, callback: (ApiResult<BlacklistPage>) -> Unit): ApiRequestHandle =
        post("blacklist", params("page" to page, "perPage" to perPage), type<BlacklistPage>(), callback)

    fun toggleBlock(userId: String, callback: (ApiResult<BlockResult>) -> Unit): ApiRequestHandle =
        post("toggleBlock", params("userId" to userId), type<BlockResult>(), callback)

    // ---- settings ----

    fun stealthSettings(callback: (ApiResult<RemoteStealthSettings>) -> Unit): ApiRequestHandle =
        post("stealthSettings", params(), type<RemoteStealthSettings>(), callback)

    fun saveStealthSettings(stealth: Boolean, hiddenIds: Set<String>, callback: (ApiResult<RemoteStealthSettings>) -> Unit): ApiRequestHandle =
        post("saveStealthSettings", params("stealth" to stealth, "hiddenIds" to hiddenIds), type<RemoteStealthSettings>(), callback)

    fun chargeSettings(callback: (ApiResult<RemoteChargeSettings>) -> Unit): ApiRequestHandle =
        post("chargeSettings", params(), type<RemoteChargeSettings>(), callback)

    fun saveChargeSettings(message: Int, voice: Int, video: Int, callback: (ApiResult<RemoteChargeSettings>) -> Unit): ApiRequestHandle =
        post("saveChargeSettings", params("message" to message, "voice" to voice, "video" to video), type<RemoteChargeSettings>(), callback)

    fun sollatixSettings(callback: (ApiResult<RemoteSollatixSettings>) -> Unit): ApiRequestHandle =
        post("sollatixSettings", params(), type<RemoteSollatixSettings>(), callback)

    fun sollatixStatus(targetUserId: String, callback: (ApiResult<SollatixStatus>) -> Unit): ApiRequestHandle =
        post("sollatixStatus", params("targetUserId" to targetUserId), type<SollatixStatus>(), callback)

    /** Sent with the proof's token; a proof that no longer matches the stored session is Unauthorized. */
    fun sendSollatixGreetingForSession(
        sessionProof: SessionProof,
        targetUserId: String,
        requestId: String,
        callback: (ApiResult<SollatixGreetingResult>) -> Unit,
    ): ApiRequestHandle {
        if (!sessionProof.matches(sessionStore.loadSession())) return deliverNow(callback, ApiFailure.Unauthorized())
        return post("sendSollatixGreetingForSession", params("targetUserId" to targetUserId, "requestId" to requestId),
            type<SollatixGreetingResult>(), callback, sessionToken = sessionProof.sessionToken)
    }

    fun updateCurrentCity(city: String, callback: (ApiResult<Unit>) -> Unit): ApiRequestHandle =
        post("updateCurrentCity", params("city" to city), UNIT, callback)

    fun teenagerMode(callback: (ApiResult<TeenagerModeStatus>) -> Unit): ApiRequestHandle =
        post("teenagerMode", params(), type<TeenagerModeStatus>(), callback)

    fun enableTeenagerMode(requestId: String, pin: String, callback: (ApiResult<TeenagerModeStatus>) -> Unit): ApiRequestHandle =
        post("enableTeenagerMode", params("requestId" to requestId, "pin" to pin), type<TeenagerModeStatus>(), callback)

    fun disableTeenagerMode(requestId: String, pin: String, callback: (ApiResult<TeenagerModeStatus>) -> Unit): ApiRequestHandle =
        post("disableTeenagerMode", params("requestId" to requestId, "pin" to pin), type<TeenagerModeStatus>(), callback)

    fun privacySetting(callback: (ApiResult<RemotePrivacySetting>) -> Unit): ApiRequestHandle =
        post("privacySetting", params(), type<RemotePrivacySetting>(), callback)

    fun saveNotificationSetting(requestId: String, setting: RemoteNotificationSetting, callback: (ApiResult<RemoteNotificationSetting>) -> Unit): ApiRequestHandle =
        post("saveNotificationSetting", params("requestId" to requestId, "setting" to setting), type<RemoteNotificationSetting>(), callback)

    // ---- message center ----

    fun centerMessages(category: Int, tab: String?, page: Int, onResult: (ApiResult<MessagePage>) -> Unit): ApiRequestHandle =
        post("centerMessages", params("category" to category, "tab" to tab, "page" to page), type<MessagePage>(), onResult)

    fun closeFriends(page: Int, onResult: (ApiResult<CloseFriendPage>) -> Unit): ApiRequestHandle =
        post("closeFriends", params("page" to page), type<CloseFriendPage>(), onResult)

    fun readCenterMessage(messageId: String, callback: (ApiResult<MessageMutationResult>) -> Unit): ApiRequestHandle =
        post("readCenterMessage", params("messageId" to messageId), type<MessageMutationResult>(), callback)

    fun readAllCenterMessages(scope: String, callback: (ApiResult<MessageMutationResult>) -> Unit): ApiRequestHandle =
        post("readAllCenterMessages", params("scope" to scope), type<MessageMutationResult>(), callback)

    fun clearCenterMessages(category: String, tab: String?, callback: (ApiResult<MessageMutationResult>) -> Unit): ApiRequestHandle =
        post("clearCenterMessages", params("category" to category, "tab" to tab), type<MessageMutationResult>(), callback)

    // ---- chat ----

    fun chatHistory(peerUserId: String, beforeId: String? = null, syncCursor: String? = null, callback: (ApiResult<ChatHistoryPage>) -> Unit): ApiRequestHandle =
        post("chatHistory", params("peerUserId" to peerUserId, "beforeId" to beforeId, "syncCursor" to syncCursor),
            type<ChatHistoryPage>(), callback)

    fun readConversation(requestId: String, peerUserId: String, throughMessageId: String, callback: (ApiResult<ReadConversationResult>) -> Unit): ApiRequestHandle =
        post("readConversation", params("requestId" to requestId, "peerUserId" to peerUserId, "throughMessageId" to throughMessageId),
            type<ReadConversationResult>(), callback)

    fun sendText(targetUserId: String, text: String, requestId: String, callback: (ApiResult<TextSendResult>) -> Unit): ApiRequestHandle =
        post("sendText", params("targetUserId" to targetUserId, "text" to text, "requestId" to requestId), type<TextSendResult>(), callback)

    fun uploadChatMedia(mimeType: String, extension: String, file: File, callback: (ApiResult<UploadResult>) -> Unit): ApiRequestHandle =
        upload("uploadChatMedia", mapOf("mime_type" to mimeType, "extension" to extension), "media.$extension",
            PrivateMediaUploadBody(mimeType, file), type<UploadResult>(), callback)

    fun sendMedia(
        targetUserId: String,
        requestId: String,
        type: String,
        mediaUrl: String,
        durationSeconds: Int,
        callback: (ApiResult<MediaSendResult>) -> Unit,
    ): ApiRequestHandle =
        post("sendMedia", params("targetUserId" to targetUserId, "requestId" to requestId, "type" to type, "mediaUrl" to mediaUrl,
            "durationSeconds" to durationSeconds), type<MediaSendResult>(), callback)

    fun revokeChatMessage(requestId: String, peerUserId: String, messageId: String, callback: (ApiResult<RemoteChatMessageUpdate>) -> Unit): ApiRequestHandle =
        post("revokeChatMessage", params("requestId" to requestId, "peerUserId" to peerUserId, "messageId" to messageId),
            type<RemoteChatMessageUpdate>(), callback)

    fun emojiPackageCatalog(callback: (ApiResult<EmojiPackageCatalog>) -> Unit): ApiRequestHandle =
        post("emojiPackageCatalog", params(), type<EmojiPackageCatalog>(), callback)

    // ---- dynamics ----

    fun dynamicFeed(scope: String, page: Int, callback: (ApiResult<DynamicPage>) -> Unit): ApiRequestHandle =
        post("dynamicFeed", params("scope" to scope, "page" to page), type<DynamicPage>(), callback)

    fun dismissedDynamicSummary(callback: (ApiResult<DynamicDismissSummary>) -> Unit): ApiRequestHandle =
        post("dismissedDynamicSummary", params(), type<DynamicDismissSummary>(), callback)

    fun toggleDynamicLike(postId: String, callback: (ApiResult<DynamicLikeResult>) -> Unit): ApiRequestHandle =
        post("toggleDynamicLike", params("postId" to postId), type<DynamicLikeResult>(), callback)

    fun deleteDynamic(postId: String, callback: (ApiResult<Unit>) -> Unit): ApiRequestHandle =
        post("deleteDynamic", params("postId" to postId), UNIT, callback)

    fun publishDynamic(idempotencyKey: String, text: String, imageUrls: List<String>, callback: (ApiResult<Unit>) -> Unit): ApiRequestHandle =
        post("publishDynamic", params("idempotencyKey" to idempotencyKey, "text" to text, "imageUrls" to imageUrls), UNIT, callback)

    // ---- encounter and matching ----

    fun encounterQuota(callback: (ApiResult<EncounterQuotaStatus>) -> Unit): ApiRequestHandle =
        post("encounterQuota", params(), type<EncounterQuotaStatus>(), callback)

    fun consumeEncounter(requestId: String, targetUserId: String, callback: (ApiResult<EncounterConsumeResult>) -> Unit): ApiRequestHandle =
        post("consumeEncounter", params("requestId" to requestId, "targetUserId" to targetUserId), type<EncounterConsumeResult>(), callback)

    fun speedMatch(mode: String, callback: (ApiResult<SpeedMatchResult>) -> Unit): ApiRequestHandle =
        post("speedMatch", params("mode" to mode), type<SpeedMatchResult>(), callback)

    fun recommendationStatus(targetUserId: String, callback: (ApiResult<RecommendationStatus>) -> Unit): ApiRequestHandle =
        post("recommendationStatus", params("targetUserId" to targetUserId), type<RecommendationStatus>(), callback)

    // ---- gifts, coins and payments ----

    fun giftCatalog(callback: (ApiResult<GiftCatalogResult>) -> Unit): ApiRequestHandle =
        post("giftCatalog", params(), type<GiftCatalogResult>(), callback)

    fun sendGift(requestId: String, giftId: String, quantity: Int, recipientId: String, callback: (ApiResult<GiftSendResult>) -> Unit): ApiRequestHandle =
        post("sendGift", params("requestId" to requestId, "giftId" to giftId, "quantity" to quantity, "recipientId" to recipientId),
            type<GiftSendResult>(), callback)

    fun checkinStatus(callback: (ApiResult<CheckinStatus>) -> Unit): ApiRequestHandle =
        post("checkinStatus", params(), type<CheckinStatus>(), callback)

    fun claimCheckin(message: String?, callback: (ApiResult<CheckinClaim>) -> Unit): ApiRequestHandle =
        post("claimCheckin", params("message" to message), type<CheckinClaim>(), callback)

    fun coinLogs(page: Int, pageSize: Int, callback: (ApiResult<AssetLogPage>) -> Unit): ApiRequestHandle =
        post("coinLogs", params("page" to page, "pageSize" to pageSize), type<AssetLogPage>(), callback)

    fun paymentConfig(callback: (ApiResult<PaymentConfig>) -> Unit): ApiRequestHandle =
        post("paymentConfig", params(), type<PaymentConfig>(), callback)

    fun rechargeCatalog(callback: (ApiResult<RechargeCatalog>) -> Unit): ApiRequestHandle =
        post("rechargeCatalog", params(), type<RechargeCatalog>(), callback)

    fun createRechargeOrder(requestId: String, planId: String, channel: String, callback: (ApiResult<PaymentOrderCreation>) -> Unit): ApiRequestHandle =
        post("createRechargeOrder", params("requestId" to requestId, "planId" to planId, "channel" to channel),
            type<PaymentOrderCreation>(), callback)

    fun rechargeWarningStatus(callback: (ApiResult<RechargeWarningStatus>) -> Unit): ApiRequestHandle =
        post("rechargeWarningStatus", params(), type<RechargeWarningStatus>(), callback)

    fun confirmRechargeWarning(
        requestId: String,
        docVersion: String,
        installationId: String?,
        appVersion: String,
        deviceName: String,
        callback: (ApiResult<RechargeWarningConfirmation>) -> Unit,
    ): ApiRequestHandle =
        post("confirmRechargeWarning", params("requestId" to requestId, "docVersion" to docVersion, "installationId" to installationId,
            "appVersion" to appVersion, "deviceName" to deviceName), type<RechargeWarningConfirmation>(), callback)

    fun uploadRechargeWarningDocument(
        clientDocumentId: String,
        confirmationId: String,
        side: String,
        file: File,
        callback: (ApiResult<RechargeWarningDocumentUpload>) -> Unit,
    ): ApiRequestHandle =
        uploadParsed("uploadRechargeWarningDocument",
            mapOf("client_document_id" to clientDocumentId, "confirmation_id" to confirmationId, "side" to side),
            "$side.jpg", RechargeWarningDocumentBody(file), { RechargeWarningDocumentUploadFunction(ApiEnvelopeParser).invoke(it) }, callback)

    fun submitRechargeWarning(
        clientSubmissionNonce: String,
        confirmationId: String,
        idCardFrontMd5: String,
        idCardBackMd5: String,
        callback: (ApiResult<RechargeWarningSubmission>) -> Unit,
    ): ApiRequestHandle =
        post("submitRechargeWarning", params("clientSubmissionNonce" to clientSubmissionNonce, "confirmationId" to confirmationId,
            "idCardFrontMd5" to idCardFrontMd5, "idCardBackMd5" to idCardBackMd5), type<RechargeWarningSubmission>(), callback)

    fun alipayBindingStatus(callback: (ApiResult<AlipayBindingStatus>) -> Unit): ApiRequestHandle =
        post("alipayBindingStatus", params(), type<AlipayBindingStatus>(), callback)

    fun prepareAlipayBinding(callback: (ApiResult<AlipayBindingPreparation>) -> Unit): ApiRequestHandle =
        post("prepareAlipayBinding", params(), type<AlipayBindingPreparation>(), callback)

    fun completeAlipayBinding(state: String, authCode: String, callback: (ApiResult<AlipayBindingStatus>) -> Unit): ApiRequestHandle =
        post("completeAlipayBinding", params("state" to state, "authCode" to authCode), type<AlipayBindingStatus>(), callback)

    // ---- invitations and records ----

    fun inviteOverview(callback: (ApiResult<InviteOverview>) -> Unit): ApiRequestHandle =
        post("inviteOverview", params(), type<InviteOverview>(), callback)

    fun inviteEarnings(page: Int, pageSize: Int, callback: (ApiResult<InviteIncomePage>) -> Unit): ApiRequestHandle =
        post("inviteEarnings", params("page" to page, "pageSize" to pageSize), type<InviteIncomePage>(), callback)

    fun inviteCount(page: Int, pageSize: Int, callback: (ApiResult<InviteCountPage>) -> Unit): ApiRequestHandle =
        post("inviteCount", params("page" to page, "pageSize" to pageSize), type<InviteCountPage>(), callback)

    fun bindRecords(page: Int, perPage: Int, callback: (ApiResult<BindRecordPage>) -> Unit): ApiRequestHandle =
        post("bindRecords", params("page" to page, "perPage" to perPage), type<BindRecordPage>(), callback)

    internal fun safetyRecords(page: Int, perPage: Int, callback: (ApiResult<SafetyRecordPage>) -> Unit): ApiRequestHandle =
        post("safetyRecords", params("page" to page, "perPage" to perPage), type<SafetyRecordPage>(), callback)

    fun revokeSafetyRecord(id: String, kind: String, clientRequestId: String, callback: (ApiResult<Unit>) -> Unit): ApiRequestHandle =
        post("revokeSafetyRecord", params("id" to id, "kind" to kind, "clientRequestId" to clientRequestId), UNIT, callback)

    internal fun submitSafetyReport(
        targetId: String,
        targetUserId: String,
        category: String,
        content: String,
        imageUrls: List<String>,
        callback: (ApiResult<SafetySubmitResult>) -> Unit,
    ): ApiRequestHandle =
        post("submitSafetyReport", params("targetId" to targetId, "targetUserId" to targetUserId, "category" to category,
            "content" to content, "imageUrls" to imageUrls), type<SafetySubmitResult>(), callback)

    internal fun submitSafetyFeedback(
        category: String,
        label: String,
        content: String,
        contact: String,
        imageUrl: String?,
        callback: (ApiResult<SafetySubmitResult>) -> Unit,
    ): ApiRequestHandle =
        post("submitSafetyFeedback", params("category" to category, "label" to label, "content" to content, "contact" to contact,
            "imageUrl" to imageUrl), type<SafetySubmitResult>(), callback)

    fun readSafetyEvent(eventId: String, requestKey: String, callback: (ApiResult<Unit>) -> Unit): ApiRequestHandle =
        post("readSafetyEvent", params("eventId" to eventId, "requestKey" to requestKey), UNIT, callback)

    // ---- realtime ----

    fun tencentBootstrap(handler: ApiResultHandler<TencentBootstrap>): ApiRequestHandle =
        post("tencentBootstrap", params(), type<TencentBootstrap>(), { result ->
            when (result) {
                is ApiResult.Success -> handler.onSuccess(result.value)
                is ApiResult.Failure -> handler.onFailure(result.error)
            }
        })

    fun pendingRealtimeCall(callId: String? = null, callback: (ApiResult<PendingRealtimeCall>) -> Unit): ApiRequestHandle =
        post("pendingRealtimeCall", params("callId" to callId), type<PendingRealtimeCall>(), callback)

    fun realtimeCallStatus(roomId: String, callback: (ApiResult<RealtimeCall>) -> Unit): ApiRequestHandle =
        post("realtimeCallStatus", params("roomId" to roomId), type<RealtimeCall>(), callback)

    fun realtimeCallHeartbeat(roomId: String, status: String, allResourcesReady: Boolean, callback: (ApiResult<RealtimeCall>) -> Unit): ApiRequestHandle =
        post("realtimeCallHeartbeat", params("roomId" to roomId, "status" to status, "allResourcesReady" to allResourcesReady),
            type<RealtimeCall>(), callback)

    fun acceptRealtimeCall(requestId: String, roomId: String, callback: (ApiResult<RealtimeCallMutation>) -> Unit): ApiRequestHandle =
        post("acceptRealtimeCall", params("requestId" to requestId, "roomId" to roomId), type<RealtimeCallMutation>(), callback)

    fun rejectRealtimeCall(requestId: String, roomId: String, callback: (ApiResult<RealtimeCallMutation>) -> Unit): ApiRequestHandle =
        post("rejectRealtimeCall", params("requestId" to requestId, "roomId" to roomId), type<RealtimeCallMutation>(), callback)

    fun finishRealtimeCall(requestId: String, roomId: String, callback: (ApiResult<RealtimeCallMutation>) -> Unit): ApiRequestHandle =
        post("finishRealtimeCall", params("requestId" to requestId, "roomId" to roomId), type<RealtimeCallMutation>(), callback)

    fun cancelRealtimeCall(requestId: String, roomId: String, callback: (ApiResult<RealtimeCallMutation>) -> Unit): ApiRequestHandle =
        post("cancelRealtimeCall", params("requestId" to requestId, "roomId" to roomId), type<RealtimeCallMutation>(), callback)

    fun onlineHeartbeat(callback: (ApiResult<Unit>) -> Unit): ApiRequestHandle = post("onlineHeartbeat", params(), UNIT, callback)

    // ---- helpers used by the upload bodies and parsers ----

    /** Size of the content behind uri, or -1 when the provider does not say. */
    fun contentLengthOf(uri: Uri): Long {
        val fromQuery = runCatching {
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
            }
        }.getOrNull()
        if (fromQuery != null && fromQuery >= 0L) return fromQuery
        return runCatching {
            appContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull()?.takeIf { it >= 0L } ?: -1L
    }

    fun currentProfileUpdateResult(element: JsonElement): ProfileUpdateResult {
        val result = ApiEnvelopeParser.payload<ProfileUpdateResult>(element)
        // A changed user is written back to the stored session, keeping its token.
        sessionStore.updateUser(result.user)
        return result
    }

    private fun mimeTypeOf(uri: Uri): String =
        appContext.contentResolver.getType(uri)?.lowercase(Locale.ROOT)?.takeIf { it.startsWith("image/") } ?: "image/jpeg"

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
        callback: (ApiResult<T>) -> Unit,
        includeToken: Boolean = true,
        sessionToken: String? = null,
        headerCheck: ((Response) -> Unit)? = null,
    ): ApiRequestHandle = postParsed(member, form, { json -> parsePayload<T>(json, type) }, callback, includeToken, sessionToken, headerCheck)

    private fun <T> postParsed(
        member: String,
        form: Map<String, Any?>,
        parse: (JsonElement) -> T,
        callback: (ApiResult<T>) -> Unit,
        includeToken: Boolean = true,
        sessionToken: String? = null,
        headerCheck: ((Response) -> Unit)? = null,
    ): ApiRequestHandle {
        val url = endpointUrl(member) ?: return deliverNow(callback, configurationFailure())
        val body = ApiEnvelopeParser.gson.toJson(form).toRequestBody(JSON)
        val request = Request.Builder().url(url).post(body).header("Accept", "application/json").build()
        return execute(request, parse, callback, includeToken, sessionToken, headerCheck)
    }

    private fun <T> upload(
        member: String,
        fields: Map<String, String?>,
        fileName: String,
        file: RequestBody,
        type: Type,
        callback: (ApiResult<T>) -> Unit,
    ): ApiRequestHandle = uploadParsed(member, fields, fileName, file, { json -> parsePayload<T>(json, type) }, callback)

    private fun <T> uploadParsed(
        member: String,
        fields: Map<String, String?>,
        fileName: String,
        file: RequestBody,
        parse: (JsonElement) -> T,
        callback: (ApiResult<T>) -> Unit,
    ): ApiRequestHandle {
        val url = endpointUrl(member) ?: return deliverNow(callback, configurationFailure())
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (name, value) -> if (value != null) addFormDataPart(name, value) }
            addFormDataPart("file", fileName, file)
        }.build()
        val request = Request.Builder().url(url).post(body).header("Accept", "application/json").build()
        return execute(request, parse, callback, true, null, null)
    }

    private fun <T> execute(
        request: Request,
        parse: (JsonElement) -> T,
        callback: (ApiResult<T>) -> Unit,
        includeToken: Boolean,
        sessionToken: String?,
        headerCheck: ((Response) -> Unit)?,
    ): ApiRequestHandle {
        val token = sessionToken ?: runCatching { sessionStore.loadSession()?.token }.getOrNull().orEmpty()
        val signed = ApiRequestAuthenticationRules.applySessionToken(request, token, includeToken)
        val gate = ApiCallCancellationGate()
        val call = http.newCall(signed)
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (call.isCanceled()) return
                Log.w(TAG, "request failed: ${signed.url.encodedPath}", e)
                deliver(gate, callback, ApiResult.Failure(ApiFailure.Network("网络连接失败，请检查网络后重试")))
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.use { handleResponse(it, parse, headerCheck) }
                deliver(gate, callback, result)
            }
        })
        return ApiRequestHandle {
            gate.cancel()
            call.cancel()
        }
    }

    private fun <T> handleResponse(
        response: Response,
        parse: (JsonElement) -> T,
        headerCheck: ((Response) -> Unit)?,
    ): ApiResult<T> {
        ApiHttpResponseRules.redirectFailure(response.code)?.let { return ApiResult.Failure(it) }
        val text = try {
            ApiResponseBodyRules.readUtf8(response.body, MAX_BODY_BYTES)
        } catch (e: Exception) {
            return ApiResult.Failure(parseFailureLambda0(ApiResponseParsingStage.BODY, e))
        }
        val envelope = try {
            textLambda5(text)
        } catch (e: Exception) {
            return ApiResult.Failure(
                when {
                    response.code == 401 -> ApiFailure.Unauthorized()
                    !response.isSuccessful -> ApiFailure.Network("服务器暂时不可用，请稍后重试")
                    else -> parseFailureLambda0(ApiResponseParsingStage.ENVELOPE, e)
                }
            )
        }
        val code = if (response.code == 401) 401 else envelope.code
        if (ApiUnauthorizedResponsePolicy.isUnauthorized(code, envelope.msg)) return ApiResult.Failure(ApiFailure.Unauthorized())
        if (code != SUCCESS_CODE) {
            return ApiResult.Failure(ApiFailure.Business(code, ApiBusinessMessagePolicy.userMessage(envelope.msg)))
        }
        if (!response.isSuccessful) return ApiResult.Failure(ApiFailure.Network("服务器暂时不可用，请稍后重试"))
        try {
            headerCheck?.invoke(response)
        } catch (e: Exception) {
            return ApiResult.Failure(parseFailureLambda0(ApiResponseParsingStage.HEADERS, e))
        }
        val data = envelope.data ?: JsonNull.INSTANCE
        if (!jsonArgLambda10(data, response.request.url)) {
            return ApiResult.Failure(parseFailureLambda1(ApiResponseParsingStage.REMOTE_URL, IllegalStateException("untrusted url in payload")))
        }
        return try {
            ApiResult.Success(parse(data))
        } catch (e: Exception) {
            ApiResult.Failure(parseFailureLambda1(ApiResponseParsingStage.PAYLOAD, e))
        }
    }

    private fun endpointUrl(member: String): String? {
        val endpoint = ActivityUtils.currentEndpoint(appContext)
        if (endpoint.state != app.endpoint.EndpointState.READY) return null
        return endpoint.normalizedBaseUrl + "api/" + snakeCase(member)
    }

    private fun configurationFailure(): ApiFailure =
        ApiFailure.Configuration(ActivityUtils.currentEndpoint(appContext).message.ifBlank { "接口地址未配置" })

    private fun <T> deliverNow(callback: (ApiResult<T>) -> Unit, failure: ApiFailure): ApiRequestHandle {
        val gate = ApiCallCancellationGate()
        deliver(gate, callback, ApiResult.Failure(failure))
        return ApiRequestHandle { gate.cancel() }
    }

    companion object {
        private const val TAG = "QinghuanApiClient"
        private const val SUCCESS_CODE = 1
        private const val MAX_BODY_BYTES = 8L * 1024L * 1024L
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val UNIT: Type = Unit::class.java
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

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

        @JvmStatic
        fun getInstance(context: Context): QinghuanApiClient =
            instance ?: synchronized(this) { instance ?: QinghuanApiClient(context.applicationContext).also { instance = it } }

        @JvmStatic
        fun <T> deliverResult(callback: (ApiResult<T>) -> Unit, result: ApiResult<T>) {
            mainHandler.post { callback(result) }
        }

        private fun <T> deliver(gate: ApiCallCancellationGate, callback: (ApiResult<T>) -> Unit, result: ApiResult<T>) {
            mainHandler.post { gate.runIfActive { callback(result) } }
        }

        private inline fun <reified T> type(): Type = object : TypeToken<T>() {}.type

        private fun params(vararg pairs: Pair<String, Any?>): Map<String, Any?> =
            linkedMapOf(*pairs.map { (name, value) -> snakeCase(name) to value }.toTypedArray())

        /** loginWithCode -> login_with_code; the same rule as the payload field names. */
        internal fun snakeCase(name: String): String =
            name.replace(Regex("([A-Z])"), "_$1").lowercase(Locale.ROOT)

        @Suppress("UNCHECKED_CAST")
        private fun <T> parsePayload(element: JsonElement, type: Type): T =
            if (type == UNIT) Unit as T else ApiEnvelopeParser.payload(element, type)

        internal fun <T> callbackOf(callback: Callback<T>): (ApiResult<T>) -> Unit = { result ->
            when (result) {
                is ApiResult.Success -> callback.onSuccess(result.value)
                is ApiResult.Failure -> callback.onFailure(QinghuanApiException(result.error))
            }
        }

        private fun <T> resultCallback(callback: (Result<T>) -> Unit): (ApiResult<T>) -> Unit = { result ->
            when (result) {
                is ApiResult.Success -> callback(Result.success(result.value))
                is ApiResult.Failure -> callback(Result.failure(QinghuanApiException(result.error)))
            }
        }

        // ---- response checks and parse steps (also reached through QinghuanApiFunction1/2) ----

        /** appVersion: HTTP 200, application/json, Cache-Control no-store. */
        @JvmStatic
        fun responseLambda3(response: Response) {
            AppVersionMetadataResponseRules.requireSafeMetadataResponse(
                response.code, response.header("Content-Type"), response.header("Cache-Control"),
            )
        }

        /** oneClickRuntimeConfig: Cache-Control no-store. */
        @JvmStatic
        fun responseLambda4(response: Response) {
            OneClickBootstrapResponseRules.requireNoStore(response.header("Cache-Control"))
        }

        @JvmStatic
        fun textLambda5(text: String): ApiEnvelope<JsonElement> = ApiEnvelopeParser.envelope(text)

        @JvmStatic
        internal fun parseFailureLambda0(stage: ApiResponseParsingStage, error: Throwable): ApiFailure {
            Log.w(TAG, "response rejected at $stage", error)
            return ApiFailure.Parsing()
        }

        @JvmStatic
        internal fun parseFailureLambda1(stage: ApiResponseParsingStage, error: Throwable): ApiFailure {
            Log.w(TAG, "payload rejected at $stage", error)
            return ApiFailure.Parsing()
        }

        /** Every absolute URL in the payload must share the request's origin. */
        @JvmStatic
        fun jsonArgLambda10(data: JsonElement, requestUrl: HttpUrl): Boolean =
            RemotePayloadUrlPolicy.hasOnlyTrustedRemoteUrls(data, requestUrl)

        @JvmStatic
        fun toRemoteSollatixMedia(client: QinghuanApiClient, value: JsonElement): RemoteSollatixMedia =
            ApiEnvelopeParser.payload(value)
    }
}

/*
 * Gathers static helpers behind an abstract callback class. They hold a volatile status/code pair
 * that notifies a listener on change, convert POI models to JSONObject, and store preferences
 * passed through d_2 with a key derived from the package name. They also scan a directory into
 * Conversation entries, which getNewestMedia summarizes as a ChatSession. The encrypted preference
 * read and write are @Synchronized on the companion object, so they exclude each other, and both
 * take their key from getAppKey, which caches it in packageKey. The rest map a user to an
 * EditableProfile, validate room ids and recognise an incoming ringing call.
 */
package app.util2

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.DisplayMetrics
import app.call2.isRecoverableCall
import app.model.MediaExtraInfo
import app.model.ChatSession
import app.model.Conversation
import app.profile.EditableProfile
import app.util3.ChatNavigator
import ad.MediaFileFilter
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.RealtimeCall
import e0.MediaComparator
import f1.StringUtils
import f6.EventLogger
import h2.ErrorReporter
import i3.H5PaySession
import lf.CallAdoptionRecord
import lf.MeasurementFormatter
import app.wrapper.SelectorConfigManager
import v2.Base64Codec
import z1.StatusNotifier
import z9.FloorPoiInfo
import z9.FloorPoiInfoWithTags
import z9.PoiInfo
import z9.PoiInfoWithTags
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections

abstract class AppHelper {

    abstract fun onFilesReady(files: ArrayList<Conversation>?, append: Boolean)

    abstract fun onSamples(energy: Long, speech: Int, spectrum: FloatArray?)
    companion object {
        // Cached result of getAppKey; once non-empty it is reused for every later call, whatever
        // context is passed.
        @JvmField
        var packageKey: String? = null
        @Volatile
        @JvmField
        var activeCode: Int = -1

        // Stores the new pair and notifies StatusNotifier's listener under "block" only when
        // trigger is set and either value changed. The code is kept only while status is 1:
        // setStatus(1, 5, true) stores 5, while setStatus(2, 5, true) stores -1. The listener
        // still receives the activeCode argument as passed.
        @JvmStatic
        fun setStatus(status: Int, activeCode: Int, trigger: Boolean) {
            // Computed before the assignments below, so it compares against the previous state.
            val changed = AppHelper.status != status || AppHelper.activeCode != activeCode
            AppHelper.status = status
            AppHelper.activeCode = if (status == 1) activeCode else -1
            if (trigger && changed && StatusNotifier.listener != null) {
                StatusNotifier.listener!!.onStatusChanged("block", status, activeCode, null)
            }
        }

        // Any status other than 1 yields -1, even if activeCode was assigned directly.
        @JvmStatic
        fun getActiveCode(): Int {
            return if (status == 1) activeCode else -1
        }

        // Returns null for a null POI or if any put throws JSONException, so callers never get a
        // half-filled object. The four converters share this shape. The floor variants add a
        // "floor" key, and the WithTags variants write the same keys as their plain counterparts.
        @JvmStatic
        fun poiToJson(poi: PoiInfo?): JSONObject? {
            if ((null == poi)) return null
            val jsonPoi = JSONObject()
            try {
                jsonPoi.put("id", poi.id)
                jsonPoi.put("name", poi.name)
                jsonPoi.put("lon", poi.lon)
                jsonPoi.put("lat", poi.lat)
                jsonPoi.put("categoryIds", poi.categoryIds)
                jsonPoi.put("extConfidence", poi.extConfidence)
            } catch (e: JSONException) {
                return null
            }
            return jsonPoi
        }

        @JvmStatic
        fun floorPoiToJson(poi: FloorPoiInfo?): JSONObject? {
            if ((null == poi)) return null
            val jsonPoi = JSONObject()
            try {
                jsonPoi.put("floor", poi.floor)
                jsonPoi.put("id", poi.id)
                jsonPoi.put("name", poi.name)
                jsonPoi.put("lon", poi.lon)
                jsonPoi.put("lat", poi.lat)
                jsonPoi.put("categoryIds", poi.categoryIds)
                jsonPoi.put("extConfidence", poi.extConfidence)
            } catch (e: JSONException) {
                return null
            }
            return jsonPoi
        }

        @JvmStatic
        fun poiWithTagsToJson(poi: PoiInfoWithTags?): JSONObject? {
            if ((null == poi)) return null
            val jsonPoi = JSONObject()
            try {
                jsonPoi.put("id", poi.id)
                jsonPoi.put("name", poi.name)
                jsonPoi.put("lon", poi.lon)
                jsonPoi.put("lat", poi.lat)
                jsonPoi.put("categoryIds", poi.categoryIds)
                jsonPoi.put("extConfidence", poi.extConfidence)
            } catch (e: JSONException) {
                return null
            }
            return jsonPoi
        }

        @JvmStatic
        fun floorPoiWithTagsToJson(poi: FloorPoiInfoWithTags?): JSONObject? {
            if ((null == poi)) return null
            val jsonPoi = JSONObject()
            try {
                jsonPoi.put("floor", poi.floor)
                jsonPoi.put("id", poi.id)
                jsonPoi.put("name", poi.name)
                jsonPoi.put("lon", poi.lon)
                jsonPoi.put("lat", poi.lat)
                jsonPoi.put("categoryIds", poi.categoryIds)
                jsonPoi.put("extConfidence", poi.extConfidence)
            } catch (e: JSONException) {
                return null
            }
            return jsonPoi
        }

        // Base64-decodes the stored text and passes it, with the app key and prefKey, to
        // d_2.desDecrypt, building a String from the bytes. Returns null when nothing non-empty is
        // stored or when any step of that conversion throws. The inner catch swallows the failure
        // so the check below can log the key and stored text through EventLogger. Other failures
        // go to ErrorReporter.
        @Synchronized
        @JvmStatic
        fun readEncryptedPreference(context: Context?, session: H5PaySession?, prefKey: String?, defaultValue: String?): String? {
            var str: String? = null
            try {
                // getString returns defaultValue only when the key is absent, and that value then
                // goes through the same decode path.
                val stored = PreferenceManager.getDefaultSharedPreferences(context).getString(prefKey, defaultValue)
                if (!TextUtils.isEmpty(stored)) {
                    val appKey = getAppKey(context)
                    try {
                        str = String(com.bumptech.glide.d_2.desDecrypt(Base64Codec.decode(stored), appKey!!, prefKey!!)!!)
                    } catch (e: Exception) {
                    }
                }
                if (!TextUtils.isEmpty(stored) && TextUtils.isEmpty(str)) {
                    EventLogger.report(session, "cp", "TriDesEncryptError", prefKey + "," + stored)
                }
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
            return str
        }

        // Pads the package name with 28 zeros and keeps the first 24 characters, so
        // "com.example.app" (15 chars) becomes "com.example.app000000000" and longer names are
        // cut. If the name can't be read, including with a null context, the error is reported and
        // an empty name is padded instead.
        @JvmStatic
        fun getAppKey(context: Context?): String? {
            if (TextUtils.isEmpty(packageKey)) {
                var packageName: String?
                try {
                    packageName = context!!.applicationContext.packageName
                } catch (e: Throwable) {
                    ErrorReporter.report(e)
                    packageName = ""
                }
                // slice 24 chars
                packageKey = (packageName + "0000000000000000000000000000").substring(0, 24)
            }
            return packageKey
        }

        // The value's bytes go to d_2.desEncrypt with the app key and prefKey, and the result is
        // Base64-encoded into salt. If that throws, salt stays null and a non-empty value is
        // logged through EventLogger.
        @Synchronized
        @JvmStatic
        fun writeEncryptedPreference(context: Context?, session: H5PaySession?, prefKey: String?, value: String?) {
            try {
                val key = getAppKey(context)
                var salt: String? = null
                try {
                    salt = Base64Codec.encode(com.bumptech.glide.d_2.desEncrypt(value!!.toByteArray(), key!!, prefKey)!!)
                } catch (e: Exception) {
                }
                if (!TextUtils.isEmpty(value) && TextUtils.isEmpty(salt)) {
                    EventLogger.report(session, "cp", "TriDesDecryptError", "$prefKey,$value")
                }
                // Runs even when salt is null. SharedPreferences.Editor treats a null string as
                // removing the key, so a failed encryption clears the entry. apply writes
                // asynchronously.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefKey, salt).apply()
            } catch (t: Throwable) {
                ErrorReporter.report(t)
            }
        }

        // Treats path as Base64-encoded image bytes, not a file path. Any failure, including a
        // null context or undecodable data, yields null, and the stream is closed in every case.
        @JvmStatic
        fun decodeDrawable(context: Context?, path: String?): BitmapDrawable? {
            var ins: ByteArrayInputStream? = null
            try {
                ins = ByteArrayInputStream(Base64Codec.decode(path))
                val opts = BitmapFactory.Options()
                // The source density is set to 160 × 3 = 480 dpi, so BitmapFactory scales by
                // densityDpi / 480: on a 320 dpi screen, a 300-pixel-wide image decodes 200 pixels
                // wide.
                opts.inDensity = DisplayMetrics.DENSITY_MEDIUM * 3
                opts.inTargetDensity = context!!.resources.displayMetrics.densityDpi
                return BitmapDrawable(context.resources, BitmapFactory.decodeStream(ins, null, opts))
            } catch (e: Throwable) {
            } finally {
                try {
                    ins?.close()
                } catch (e: Throwable) {
                }
            }
            return null
        }

        // Resolves status 6001 through StringUtils and formats its code and memo with an empty
        // result.
        @JvmStatic
        fun buildCancelledResult(): String {
            val resultStatus = StringUtils.resultStatusOf(6001)
            return formatResult(StringUtils.codeOf(resultStatus), StringUtils.memoOf(resultStatus), "")
        }

        // formatResult(0, "ok", "x") yields resultStatus={0};memo={ok};result={x}; a null memo or
        // result appears as the text null.
        @JvmStatic
        fun formatResult(status: Int, memo: String?, result: String?): String {
            return "resultStatus={" + status + "};memo={" + memo + "};" + "result={" + result + "}"
        }

        // Keeps digit characters in order and truncates to the first 12, so "+1 (555) 010-9999"
        // gives "15550109999". isDigit also accepts non-ASCII Unicode digits.
        @JvmStatic
        fun extractDigits(value: String): String {
            val sb = StringBuilder()
            for (ch in value) {
                if (ch.isDigit()) sb.append(ch)
            }
            return sb.toString()
                    .take(12)
        }

        // Puts one space between the kept digits: "12a34" becomes "1 2 3 4".
        @JvmStatic
        fun formatDigitsWithSpaces(value: String): String {
            return extractDigits(value).toList().joinToString(" ")
        }

        @JvmStatic
        fun checkNotNull(o: Any?, name: String?) {
            if (null == o) {
                throw NullPointerException(name)
            }
        }

        @JvmStatic
        fun checkArgument(name: String?, o: Boolean) {
            if (!o) {
                throw IllegalArgumentException(name)
            }
        }

        @JvmStatic
        fun checkNonNegative(o: Int) {
            if (o < 0) {
                throw IllegalArgumentException()
            }
        }

        // Uses the trimmed nickname, or the trimmed username when the nickname is blank. The other
        // text fields are trimmed, and height and weight go through MeasurementFormatter.format.
        @JvmStatic
        fun toUserProfile(user: AuthUser): EditableProfile {
            val displayName = user.nickname.trim().ifBlank { user.username.trim() }
            // Interests are trimmed, blanks dropped and duplicates removed keeping the first, then
            // capped at six: [" a", "a", "", "b"] yields ["a", "b"].
            return EditableProfile(
                    displayName,
                    user.birthday.trim(),
                    user.hometown.trim(),
                    user.bio.trim(),
                    MeasurementFormatter.format(user.height),
                    MeasurementFormatter.format(user.weight),
                    user.education.trim(),
                    user.job.trim(),
                    user.emotion.trim(),
                    user.interests.map { it.trim() }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .take(6),
                )
        }

        @Volatile
        @JvmField
        var ready: Boolean = false
        @Volatile
        @JvmField
        var sessionKey: String? = null

        // Starts at 2, so getActiveCode returns -1 until setStatus sets status 1.
        @Volatile
        @JvmField
        var status: Int = 2

        // True only for content URIs whose authority is exactly "media".
        @JvmStatic
        fun isMediaStoreUri(mediaUri: Uri?): Boolean {
            return mediaUri != null && ("content" == mediaUri.scheme) && ("media" == mediaUri.authority)
        }

        // Lists cacheDir through MediaFileFilter(0) and turns each file that passes the selector
        // config into a Conversation. Returns null only for a null or empty path; a missing
        // directory or failed listing gives an empty list.
        @JvmStatic
        fun scanMediaFiles(context: Context, cacheDir: String?): ArrayList<Conversation>? {
            if (TextUtils.isEmpty(cacheDir)) {
                return null
            }
            val fileList: ArrayList<Conversation> = ArrayList()
            val filePath: File = File(cacheDir)
            if (filePath.exists()) {
                // If MD5 is unavailable, ids fall back to the modification time in seconds.
                var digest: MessageDigest? = null
                try {
                    digest = MessageDigest.getInstance("MD5")
                } catch (e: NoSuchAlgorithmException) {
                }
                val files = filePath.listFiles(MediaFileFilter(0))
                if (null != files) {
                    val config = SelectorConfigManager.getInstance().getConfig()
                    for (i in files.indices) {
                        val file = files[i]
                        val subType = ChatNavigator.getMimeType(file.absolutePath)
                        // Skip files that do not match the selection mode or its allowed types
                        val chooseMode = config.chooseMode
                        // For modes 1, 2 and 3, a file must be of the matching media kind and,
                        // when that allow-list is non-empty, appear in it. Any other mode skips
                        // both checks, leaving only the exclusion test.
                        if (chooseMode == 1) {
                            if (!CallAdoptionRecord.isImage(subType)) {
                                continue
                            }
                            val allowed = config.imageMimeTypes
                            if (allowed != null && allowed.size > 0 && !allowed.contains(subType)) {
                                continue
                            }
                        } else if (chooseMode == 2) {
                            if (!CallAdoptionRecord.isVideo(subType)) {
                                continue
                            }
                            val allowed = config.videoMimeTypes
                            if (allowed != null && allowed.size > 0 && !allowed.contains(subType)) {
                                continue
                            }
                        } else if (chooseMode == 3) {
                            if (!CallAdoptionRecord.isAudio(subType)) {
                                continue
                            }
                            val allowed = config.audioMimeTypes
                            if (allowed != null && allowed.size > 0 && !allowed.contains(subType)) {
                                continue
                            }
                        }
                        if (CallAdoptionRecord.isExcluded(subType)) {
                            continue
                        }
                        val fileTitle = file.absolutePath
                        val fileStamp = file.length()
                        if (fileStamp <= 0)
                            continue
                        var fileKey: Long = 0
                        if (digest != null) {
                            digest.update(fileTitle.toByteArray())
                            // digest() resets the digest after each call, so each id depends only
                            // on that file's path. toLong keeps only the low 64 bits of the
                            // 128-bit value, so ids may be negative.
                            fileKey = BigInteger(1, digest.digest()).toLong()
                        } else {
                            fileKey = file.lastModified() / 1000L
                        }
                        // Every file in one scan gets the same value, since it comes from the
                        // directory name's hash code.
                        val groupId = com.bumptech.glide.c_2.A(filePath.name.hashCode())
                        var height = 0
                        var width = 0
                        var endTime = 0L
                        val fileEndTime = file.lastModified() / 1000L
                        val info: MediaExtraInfo
                        // Video and audio supply width, height and duration; anything else is read
                        // as an image and keeps endTime at 0.
                        if (CallAdoptionRecord.isVideo(subType)) {
                            info = ChatNavigator.getVideoInfo(context, fileTitle)
                            width = info.width
                            height = info.height
                            endTime = info.duration
                        } else if (CallAdoptionRecord.isAudio(subType)) {
                            info = ChatNavigator.getAudioInfo(context, fileTitle)
                            width = info.width
                            height = info.height
                            endTime = info.duration
                        } else {
                            info = ChatNavigator.getImageInfo(context, fileTitle)
                            width = info.width
                            height = info.height
                        }
                        // Timed media without a duration is skipped
                        if ((CallAdoptionRecord.isVideo(subType) || CallAdoptionRecord.isAudio(subType)) && endTime == 0L) {
                            continue
                        }
                        val fileEntity = Conversation()
                        // This -1 is overwritten by groupId below.
                        fileEntity.startTime = -1
                        fileEntity.id = fileKey
                        fileEntity.remoteId = fileTitle
                        fileEntity.remoteKey = fileTitle
                        fileEntity.extraA = file.name
                        fileEntity.extraB = filePath.name
                        fileEntity.lastActive = endTime
                        fileEntity.kind = config.chooseMode
                        fileEntity.preview = subType
                        fileEntity.flagA = width
                        fileEntity.flagB = height
                        fileEntity.stamp = fileStamp
                        fileEntity.startTime = groupId
                        fileEntity.endTime = fileEndTime
                        // The full path goes into nickname only when EventLogger.shouldStorePath
                        // allows it.
                        fileEntity.nickname = if (EventLogger.shouldStorePath()) fileTitle else null
                        fileList.add(fileEntity)
                    }
                }
            }
            return fileList
        }


        // Returns null when the scan gives null or an empty list. Otherwise it sorts the list in
        // place with MediaComparator(1) and describes the first element, with count and items
        // covering the whole list.
        @JvmStatic
        fun getNewestMedia(context: Context, cacheDir: String?): ChatSession? {
            val fileList: ArrayList<Conversation>? = scanMediaFiles(context, cacheDir)
            var fileEntity : ChatSession? = null

            if (null != fileList) {
                if (fileList.isNotEmpty()) {
                    Collections.sort(fileList, MediaComparator(1))
                    val item = fileList[0]
                    fileEntity = ChatSession()
                    fileEntity.title = item.extraB
                    fileEntity.subtitle = item.remoteId
                    fileEntity.note = item.preview
                    fileEntity.startedAt = item.startTime
                    fileEntity.count = fileList.size
                    fileEntity.items = fileList
                }

            }
            return fileEntity
        }

        // Any failure, including a null uri hitting the !! assertion, is swallowed and returns
        // null. A returned stream must be closed by the caller.
        @JvmStatic
        fun openUriStream(context: Context, uri: Uri?): InputStream? {
            var inputStream: InputStream? = null
            try {
                inputStream = context.contentResolver.openInputStream(uri!!)
            } catch (e: Exception) {
            }

            return inputStream
        }

        // Accepts 1 to 256 characters, not all whitespace and free of ISO control characters:
        // "room-1" passes, "a\nb" fails.
        @JvmStatic
        fun isValidRoomId(roomId: String): Boolean {
            if (roomId.isNotBlank() && roomId.length <= 256) {
                for (ch in roomId) {
                    if (Character.isISOControl(ch)) {
                        return false
                    }
                }
                return true
            }
            return false
        }

        // Requires a positive user id and a valid room id. A null expectedRoomId skips the room
        // match; otherwise it must be valid and equal to the call's room.
        @JvmStatic
        fun isIncomingRingingCall(
                currentUserId: Long,
                call: RealtimeCall?,
                expectedRoomId: String?,
        ): Boolean {
            if (currentUserId <= 0L || call == null || !isValidRoomId(call.roomId)) return false
            if (expectedRoomId != null && (!isValidRoomId(expectedRoomId) || call.roomId != expectedRoomId)) return false
            // The call must also pass isRecoverableCall and name this user as callee by the
            // decimal string of the id. It must be "ringing", neither accepted nor connected, and
            // carry a peer whose id equals peerUserId.
            return isRecoverableCall(currentUserId, call) &&
                    call.calleeUserId == currentUserId.toString() &&
                    call.state == "ringing" &&
                    !call.accepted &&
                    !call.connected &&
                    call.peer != null &&
                    call.peer!!.id == call.peerUserId
        }

    }

}

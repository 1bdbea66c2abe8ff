/*
 * Holds an abstract base with drag and record-conversion callbacks, plus a companion object of
 * static helpers used across the app. The helpers build an encoded common query parameter, show
 * fragments, store and cache a per-user avatar file, check invite URLs, parse trade tokens,
 * inspect reflection types, build POI JSON, format durations and serialize GNSS, location and
 * Wi-Fi data. The avatar helpers share cachedAvatar, cachedAvatarPath and cachedAvatarModified:
 * loadAvatarBitmap fills them, while saveAvatar and deleteAvatar reset them, so writes to the
 * avatar file should go through those two methods. Each buildAndSend method creates a new builder
 * and writes every string, vector and nested object before it opens the root object. It then
 * attaches only offsets above 0, finishes the root, compresses and Base64-encodes the bytes, and
 * reports them. Exceptions there are logged under "gnss_fb" and not rethrown.
 */
package app.util2

import analytics.EventLogger
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import app.auth.AuthSessionStore
import app.feed.ImageLoader
import app.profile.AvatarResolver
import app.profile.AvatarUrls
import app.qinghuan.share.ShareHelper
import app.tasks.AsyncRequester
import app.tasks.MultiCaseFunction
import app.util3.EdgeToEdgeHelper
import app.util3.RecordValidator
import com.amap.location.support.bean.gnss.AmapGnssClock
import com.amap.location.support.bean.location.AmapLocation
import com.loc.a7_2
import com.loc.y6
import com.loc.z3_2
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import gnssbuffer.GnssBuilderHelper
import gnsscollect.GnssFix
import gnsscollect.GnssPolicy
import gnsscollect.GnssSatellite
import gnssraw.CellSample
import gnssraw.SensorSample
import gnssupload.GnssConfig
import gnssupload.GnssReport
import input.InputType
import ioutil.IoUtils
import locationext.LocationExtra
import com.luck.picture.lib.utils.ActivityCompatHelper
import i3.H5PaySession
import app.fragment.PermissionFragment
import platform.UploadConfig
import prefs.StringFormatter
import support.ViewFinder
import okhttp3.internal.concurrent.Task
import tasklog.LogSink
import tasklog.LogSource
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Subclasses must supply the record conversions and the drag callbacks that are declared abstract.
 * The two drag ranges default to 0 and onViewPositionChanged defaults to doing nothing, so those
 * three members can be left alone.
 */
abstract class AppUtils {
    /**
     * toValidator and fromValidator convert between InputType and RecordValidator in opposite
     * directions and have no default body.
     */
    abstract fun toValidator(inputRecord: InputType): RecordValidator

    abstract fun fromValidator(recordValidator: RecordValidator): InputType

    /**
     * Both drag-range methods return 0 unless a subclass overrides them, and the vertical one
     * takes no view argument.
     */
    open fun getViewHorizontalDragRange(view: View): Int {
        return 0
    }

    open fun getViewVerticalDragRange(): Int {
        return 0
    }

    abstract fun onEdgeTouched(state: Int)

    abstract fun onEdgeDragStarted(view: View, x: Int, y: Int)

    abstract fun clampViewHorizontal(child: View, left: Int): Int

    abstract fun clampViewVertical(child: View, top: Int): Int

    abstract fun onViewReleased(view: View, xVelocity: Float, yVelocity: Float)

    abstract fun tryCaptureView(view: View, pointerId: Int): Boolean

    /**
     * This is the only callback with an empty default body, so a subclass that ignores position
     * changes does not need to override it.
     */
    open fun onViewPositionChanged(view: View, value: Int) {}

    companion object {
        /**
         * Builds "&commonparmeter=<value>". It encodes the UTF-8 bytes of "oaid=<oaid>" with
         * ViewFinder.codec.encode, passing the argument 1, then Base64-encodes that result and
         * finally URL-encodes it.
         */
        fun buildCommonParam(): String {
            val str = UploadConfig.getOaid()
            var str2 = ""
            // If any step throws, str2 stays empty and the method returns just "&commonparmeter="
            // with no value instead of failing.
            try {
                var str3 = URLEncoder.encode(
                    ShareHelper.base64EncodeToString(
                        ViewFinder.codec.encode(
                            ("oaid=$str").toByteArray(Charsets.UTF_8), 1
                        )
                    ), "UTF-8"
                )
                // When UploadConfig.environment equals 8, a sourcefrom pair is appended after URL
                // encoding, so its '&' and '=' stay literal and form a second query parameter.
                if (UploadConfig.environment == 8) {
                    str3 = "$str3&sourcefrom=loadrunner_test"
                }
                str2 = str3
            } catch (unused: Exception) {
            }

            return StringFormatter.concat("&commonparmeter=", str2)
        }

        fun showFragment(activity: FragmentActivity, tag: String, permissionFragment: PermissionFragment) {
            // The fragment is added only when ActivityCompatHelper.checkFragmentNonExits allows the tag.
            // Otherwise the call does nothing.
            if (ActivityCompatHelper.checkFragmentNonExits(activity, tag)) {
                // The tag is also the back-stack entry name, so the transaction can later be
                // popped by that name.
                val supportFragmentManager = activity.supportFragmentManager
                // addToBackStack 在事务不允许加入回退栈时抛出 IllegalStateException
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, permissionFragment, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss()
            }
        }

        /**
         * Single-entry cache of the decoded avatar. The path and lastModified time record which
         * file version cachedAvatar came from, and the empty path together with Long.MIN_VALUE
         * mark the cache as empty.
         */
        var cachedAvatar: Bitmap? = null
        var cachedAvatarPath = ""
        var cachedAvatarModified = Long.MIN_VALUE

        /**
         * Returns the current session user's avatar as a Bitmap. It decodes the file again only
         * when the path or modification time changed, or when the cached Bitmap is null or
         * recycled. For example, switching from user 5 to user 7 changes the path from
         * profile/5/avatar.jpg to profile/7/avatar.jpg, which forces a fresh decode.
         */
        fun loadAvatarBitmap(activity: AppCompatActivity): Bitmap? {
            val file = getAvatarFile(activity)
            // A missing file returns null and leaves the cache untouched.
            if (!file.isFile) return null

            val modified = file.lastModified()
            val cached = cachedAvatar
            if (cachedAvatarPath != file.absolutePath ||
                cachedAvatarModified != modified ||
                cached == null ||
                cached.isRecycled
            ) {
                // decodeFile returns null for a file it cannot decode. That null is stored and
                // returned, and because cached == null, the next call tries to decode again.
                cachedAvatar = BitmapFactory.decodeFile(file.absolutePath)
                cachedAvatarModified = modified
                cachedAvatarPath = file.absolutePath
            }
            return cachedAvatar
        }
        /**
         * Holds the elapsed-realtime milliseconds of the last call to isThrottled that returned
         * false, starting at -1.
         */
        var lastThrottleTime: Long = -1L
        /**
         * Keeps only characters for which Char.isDigit is true, which includes non-ASCII Unicode
         * digits, and then keeps at most the first 12. For example, "AB-12 34" becomes "1234".
         */
        fun extractDigits(value: String): String {
            return value.filter { it.isDigit() }.take(12)
        }

        /**
         * Accepts the trimmed URL only when the code contains at least one digit and the URL
         * policy approves the URL together with that digits-only code and a fixed host argument.
         * Otherwise require throws IllegalArgumentException.
         */
        fun validateInviteUrl(shareUrl: String, inviteCode: String): String {
            val safeCode = extractDigits(inviteCode)
            val safeUrl = shareUrl.trim()
            require(safeCode.isNotBlank() && TrustedQinghuanUrlPolicy.isSafeInviteUrl(safeUrl, safeCode, "admin.example")) { "Invitation URL is not trusted" }
            return safeUrl
        }

        /**
         * 对房间ID进行SHA-256哈希
         */
        fun hashRoomId(roomId: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(roomId.toByteArray(Charsets.UTF_8))
            // Formats each byte as two lowercase hex digits, and Java's formatter treats negative
            // bytes as unsigned, so -1 becomes "ff". The 32-byte SHA-256 digest therefore always
            // gives a 64-character string.
            return hash.joinToString("") { "%02x".format(it) }
        }

        /**
         * Writes the bitmap as a quality-92 JPEG into a temporary file next to the target and
         * syncs it to disk. It then deletes the old avatar and renames the temporary file over it.
         * A reader therefore sees the old complete file, no file, or the new complete file.
         * Returns false if the directory cannot be created or any step fails.
         */
        fun saveAvatar(context: Context, bitmap: Bitmap): Boolean {
            val target = getAvatarFile(context)
            val parent = target.parentFile ?: return false
            if (!parent.exists() && !parent.mkdirs()) return false
            val temporary = java.io.File(parent, "avatar.jpg.tmp")
            // check throws IllegalStateException when compress, delete or renameTo returns false.
            // runCatching turns that exception, or an IOException from the stream, into saved =
            // false.
            val saved = runCatching {
                temporary.outputStream().use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output))
                    output.fd.sync()
                }
                if (target.exists()) check(target.delete()) { "Unable to replace avatar" }
                check(temporary.renameTo(target))
            }.isSuccess
            // On failure the temporary file is removed so the next save starts clean. The old
            // target may already be gone at that point if the rename failed.
            if (!saved) temporary.delete()
            // The cache is cleared whether or not the save worked, so the next loadAvatarBitmap
            // reads the file from disk.
            cachedAvatar = null
            cachedAvatarModified = Long.MIN_VALUE
            cachedAvatarPath = ""
            return saved
        }

        /**
         * Takes the session user's avatar URL after AvatarUrls.withoutDefaultAvatar has processed
         * it, and picks a placeholder based on gender. A blank URL shows the placeholder directly,
         * and any other URL is loaded by ImageLoader with that same placeholder.
         */
        fun showAvatar(context: Context, view: ImageView) {
            val user = AuthSessionStore(context).loadSession()?.user
            val avatar = AvatarUrls.withoutDefaultAvatar(user?.avatar)
            val placeholder = AvatarResolver.resolveAvatar(R.drawable.remote_photo_placeholder, user?.gender)
            if (avatar.isBlank()) view.setImageResource(placeholder)
            else ImageLoader.loadRemoteImage(context, view, avatar, placeholder)
        }

        /**
         * Returns null when no avatar file exists. Otherwise it builds a content Uri using the
         * authority "<packageName>.fileprovider", which must match a declared FileProvider whose
         * paths cover filesDir/profile, or getUriForFile throws.
         */
        fun getAvatarUri(context: Context): Uri? {
            val file = getAvatarFile(context).takeIf { it.isFile } ?: return null
            return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }

        /**
         * Reads the session on every call. A positive user id gives
         * filesDir/profile/<id>/avatar.jpg, so id 42 maps to profile/42/avatar.jpg. No session, no
         * id, or an id of 0 or less falls back to profile/anonymous/avatar.jpg.
         */
        fun getAvatarFile(context: Context): java.io.File {
            val session = AuthSessionStore(context.applicationContext).loadSession()
            val userId = session?.user?.id?.takeIf { it > 0L }?.toString() ?: "anonymous"
            return java.io.File(context.filesDir, "profile/$userId/avatar.jpg")
        }

        /**
         * If the file exists but cannot be deleted, the method returns early and leaves the
         * directory and the cache unchanged.
         */
        fun deleteAvatar(context: Context) {
            val file = getAvatarFile(context)
            if (file.exists() && !file.delete()) {
                return
            }
            val parent = file.parentFile
            if (parent != null) {
                // list() returns null for an unreadable or missing directory, and that case is
                // treated as empty, so delete is attempted anyway.
                val children = parent.list()
                // 目录为空时一并删除
                if (children == null || children.isEmpty()) {
                    parent.delete()
                }
            }
            // The cache is cleared only when it holds this user's file, so a cached avatar of
            // another path stays valid.
            if (cachedAvatarPath == file.absolutePath) {
                cachedAvatar = null
                cachedAvatarModified = Long.MIN_VALUE
                cachedAvatarPath = ""
            }
        }

        // 3 秒内重复调用返回 true
        fun isThrottled(): Boolean {
            // The class lock makes reading and updating lastThrottleTime one atomic step across
            // threads. A throttled call does not move the timestamp. For example, calls at 10000,
            // 12000 and 13500 ms return false, true and false.
            synchronized(AppUtils::class.java) {
                val now = SystemClock.elapsedRealtime()
                if (now - lastThrottleTime < 3000L) {
                    return true
                }
                lastThrottleTime = now
            }
            return false
        }

        /**
         * Returns -1 when UploadConfig.getSdkVersion() is below 26 or the clock is null. Otherwise
         * it returns the offset from GnssBuilderHelper.createClock. Each field that equals its
         * marker value (Double.MAX_VALUE, -1.0, Long.MAX_VALUE or -1) is written as -9999, while j
         * and l are written unchanged.
         */
        fun writeGnssClock(fbb: z3_2, clock: AmapGnssClock?): Int {
            if (UploadConfig.getSdkVersion() < 26 || clock == null) {
                return -1
            }
            val bias = if (clock.c != Double.MAX_VALUE) clock.c else -9999.0
            val drift = if (clock.d != -1.0) clock.d else -9999.0
            val clockStd = if (clock.e != Double.MAX_VALUE) clock.e else -9999.0
            val biasStd = if (clock.f != -1.0) clock.f else -9999.0
            val timeNanos = if (clock.i != Long.MAX_VALUE) clock.i else -9999L
            val hwDisc = clock.j
            val leapSec = if (clock.k != -1) clock.k else -9999
            val fullBias = clock.l
            val subBias = if (clock.m != -1.0) clock.m else -9999.0
            var offsetUncNs = -9999.0
            var offsetRateUncNsPerSec = -9999L
            // Fields g and h are read only at version 29 or above, and only when clock.a(128) or
            // clock.a(256) respectively returns true. Otherwise both are written as -9999.
            if (UploadConfig.getSdkVersion() >= 29) {
                if (clock.a(128)) {
                    offsetRateUncNsPerSec = clock.g
                }
                if (clock.a(256)) {
                    offsetUncNs = clock.h
                }
            }
            return GnssBuilderHelper.createClock(
                fbb,
                bias,
                drift,
                clockStd,
                biasStd,
                timeNanos,
                hwDisc,
                leapSec,
                fullBias,
                subBias,
                offsetRateUncNsPerSec,
                offsetUncNs
            )
        }

        /**
         * Returns -1 for a null location, so callers leave the field unset. The string from field
         * a, or "" when IoUtils.isEmpty reports it empty, is written first, and its offset is
         * passed into createLocation.
         */
        fun writeLocation(fbb: z3_2, location: AmapLocation?, locationTs: Long, elapsedRealtime: Long): Int {
            if (location == null) {
                return -1
            }
            val locationJsonOffset: Int = fbb.createString(
                if (IoUtils.isEmpty(location.a)) {
                    ""
                } else {
                    location.a
                }
            )
            return GnssBuilderHelper.createLocation(
                fbb,
                locationTs,
                elapsedRealtime,
                location.d,
                locationJsonOffset,
                location.g,
                location.f,
                location.h,
                location.k,
                location.i,
                location.j,
                location.e,
                location.c
            )
        }

        /**
         * Stores a parsed token through AppHelper.writeEncryptedPreference under
         * "pref_trade_token" only when it is non-empty. Only whether a token is present is logged,
         * never its value. Any Throwable from parsing or storage is recorded with EventLogger and
         * logged, and is not rethrown.
         */
        fun saveTradeToken(session: H5PaySession, context: Context, value: String?) {
            try {
                val tradeToken = parseTradeToken(value)
                ViewFinder.log("mspl", "trade token present: ${!tradeToken.isNullOrEmpty()}")
                if (!tradeToken.isNullOrEmpty()) {
                    AppHelper.writeEncryptedPreference(context, session, "pref_trade_token", tradeToken)
                }
            } catch (th: Throwable) {
                EventLogger.recordError(session, "biz", "SaveTradeTokenError", th)
                ViewFinder.logThrowable(th)
            }
        }

        /**
         * Splits the input on ';' and, for each section shaped like result={...}, splits the body
         * on '&' to look for a trade_token entry, with or without quotes. For example,
         * "x={1};result={a=1&trade_token=\"T1\"}" gives T1, and "result={trade_token=abc}" gives
         * abc. break only leaves the inner loop, so a later matching section overrides an earlier
         * one. Returns null when no section matches or the input is null or empty.
         */
        fun parseTradeToken(value: String?): String? {
            if (TextUtils.isEmpty(value)) {
                return null
            }
            var tradeToken: String? = null
            for (sec in value!!.split(";")) {
                if (sec.startsWith("result={") && sec.endsWith("}")) {
                    val parts = sec.substring("result={".length, sec.length - 1).split("&")
                    for (part in parts) {
                        if (part.startsWith("trade_token=\"") && part.endsWith("\"")) {
                            tradeToken = part.substring("trade_token=\"".length, part.length - 1)
                            break
                        }
                        if (part.startsWith("trade_token=")) {
                            tradeToken = part.substring("trade_token=".length)
                            break
                        }
                    }
                }
            }
            return tradeToken
        }

        /**
         * A plain Class is returned as is, and a parameterized type resolves through its raw type,
         * so List<String> gives List. Wildcard, type-variable and generic-array types throw
         * IllegalArgumentException.
         */
        fun getRawClass(type: Type): Class<*> {
            if (type is Class<*>) {
                return type
            } else if (type is ParameterizedType) {
                return getRawClass(type.rawType)
            } else {
                throw IllegalArgumentException("TODO")
            }
        }

        /**
         * Returns true for primitive classes, including void, and for String, java.lang.Void and
         * the boxed wrappers of all eight primitives. Int::class.javaObjectType is
         * java.lang.Integer, so int and Integer both count. Arrays and all other classes return
         * false.
         */
        fun isSimpleType(clz: Class<*>): Boolean {
            if (clz.isPrimitive) {
                return true
            }
            if (clz == String::class.java) {
                return true
            }
            if (clz == Int::class.javaObjectType) {
                return true
            }
            if (clz == Long::class.javaObjectType) {
                return true
            }
            if (clz == Double::class.javaObjectType) {
                return true
            }
            if (clz == Boolean::class.javaObjectType) {
                return true
            }
            if (clz == Float::class.javaObjectType) {
                return true
            }
            if (clz == Short::class.javaObjectType) {
                return true
            }
            if (clz == Char::class.javaObjectType) {
                return true
            }
            if (clz == Byte::class.javaObjectType) {
                return true
            }
            if (clz == Void::class.java) {
                return true
            }
            return false
        }

        /**
         * Copies seven getters into the keys floor, id, name, lon, lat, categoryIds and
         * extConfidence. A JSONException from put, such as one raised for a non-finite number,
         * makes the whole result null rather than a partial object.
         */
        fun toPoiJson(coordinate: a7_2?): JSONObject? {
            if (coordinate == null) {
                return null
            }
            return try {
                JSONObject().apply {
                    put("floor", coordinate.t())
                    put("id", coordinate.u())
                    put("name", coordinate.x())
                    put("lon", coordinate.w())
                    put("lat", coordinate.v())
                    put("categoryIds", coordinate.q())
                    put("extConfidence", coordinate.s())
                }
            } catch (unused: JSONException) {
                null
            }
        }

        /**
         * Uses the same keys without floor, but takes them from different getters than toPoiJson
         * does: id comes from t(), lon from v() and lat from u(). Keep this in mind before copying
         * lines between the two.
         */
        fun toSimplePoiJson(coordinate: y6?): JSONObject? {
            if (coordinate == null) {
                return null
            }
            return try {
                JSONObject().apply {
                    put("id", coordinate.t())
                    put("name", coordinate.w())
                    put("lon", coordinate.v())
                    put("lat", coordinate.u())
                    put("categoryIds", coordinate.q())
                    put("extConfidence", coordinate.s())
                }
            } catch (unused: JSONException) {
                null
            }
        }

        /**
         * Uses the same keys and getters as toPoiJson, so both return equal JSON for the same
         * coordinate. A mapping change in one needs the same change in the other.
         */
        fun buildPoiJson(coordinate: a7_2?): JSONObject? {
            if (coordinate == null) {
                return null
            }
            return try {
                JSONObject().apply {
                    put("floor", coordinate.t())
                    put("id", coordinate.u())
                    put("name", coordinate.x())
                    put("lon", coordinate.w())
                    put("lat", coordinate.v())
                    put("categoryIds", coordinate.q())
                    put("extConfidence", coordinate.s())
                }
            } catch (unused: JSONException) {
                null
            }
        }

        /**
         * Mirrors toSimplePoiJson key for key and getter for getter, so the two must be kept in
         * step.
         */
        fun buildSimplePoiJson(coordinate: y6?): JSONObject? {
            if (coordinate == null) {
                return null
            }
            return try {
                JSONObject().apply {
                    put("id", coordinate.t())
                    put("name", coordinate.w())
                    put("lon", coordinate.v())
                    put("lat", coordinate.u())
                    put("categoryIds", coordinate.q())
                    put("extConfidence", coordinate.s())
                }
            } catch (unused: JSONException) {
                null
            }
        }

        /**
         * Only satellites whose reported flag is false are written, and the flag is set before
         * writing. A satellite passed again in a later call is therefore skipped, even if writing
         * threw after the flag was set. Returns the offsets in input order, and an empty array
         * when nothing is new.
         */
        fun writeSatelliteList(fbb: z3_2, satellites: List<GnssSatellite>): IntArray {
            val list = mutableListOf<GnssSatellite>()
            for (satellite in satellites) {
                if (!satellite.reported) {
                    list.add(satellite)
                    satellite.reported = true
                }
            }
            // The measurement vector and the clock are written before startObject(4). Field 3
            // (clock) and field 2 (measurements) are attached only when their offset is above 0,
            // so a -1 from either helper leaves that field out.
            val fa = IntArray(list.size) { index ->
                val satellite = list[index]
                val satelliteCellListOff = writeCellList(fbb, satellite.measurements)
                val satelliteGnssClockOff = writeGnssClock(fbb, satellite.clock)
                fbb.startObject(4)
                fbb.addLong(0, satellite.time, 0)
                fbb.addLong(1, satellite.elapsedTime, 0)
                if (satelliteGnssClockOff > 0) {
                    fbb.addOffset(3, satelliteGnssClockOff, 0)
                }
                if (satelliteCellListOff > 0) {
                    fbb.addOffset(2, satelliteCellListOff, 0)
                }
                fbb.endObject()
            }
            return fa
        }

        /**
         * Returns -1 when the version is below 26, when the list is null, or when it holds only
         * nulls. Otherwise it writes one measurement per non-null sample and returns the vector
         * offset. Exceptions here propagate to the caller.
         */
        fun writeCellList(fbb: z3_2, simCards: List<CellSample?>?): Int {
            var cellJson: Int
            if (UploadConfig.getSdkVersion() >= 26 && simCards != null) {
                val list = mutableListOf<CellSample>()
                for (simCard in simCards) {
                    simCard?.let {
                        list.add(it)
                    }
                }
                if (list.isNotEmpty()) {
                    val fa = IntArray(list.size) { index ->
                        val simCard = list[index]
                        // The literal string "null" is written when the version is below 29 or
                        // codeType is empty, so every measurement carries a string offset.
                        cellJson = fbb.createString(if (UploadConfig.getSdkVersion() >= 29) {
                            if (!IoUtils.isEmpty(
                                    simCard.codeType
                                )
                            ) simCard.codeType else "null"
                        }else{
                            "null"
                        })
                        // Fields holding a marker value (Double.MAX_VALUE, Long.MAX_VALUE or
                        // -1.0f) become -9999 of the same type, so a carrierFrequencyHz of -1.0f
                        // is written as -9999.0f. All other fields are passed through unchanged.
                        GnssBuilderHelper.createMeasurement(
                            fbb,
                            simCard.svid,
                            simCard.timeOffsetNanos,
                            simCard.cn0DbHz,
                            if (simCard.pseudorangeRate == Double.MAX_VALUE) -9999.0 else simCard.pseudorangeRate,
                            if (simCard.carrierFrequencyHz == -1.0f) -9999.0f else simCard.carrierFrequencyHz,
                            if (simCard.carrierCycles == Long.MAX_VALUE) -9999L else simCard.carrierCycles,
                            if (simCard.carrierPhase != Double.MAX_VALUE) simCard.carrierPhase else -9999.0,
                            if (simCard.carrierPhaseUncertainty != Double.MAX_VALUE) simCard.carrierPhaseUncertainty else -9999.0,
                            simCard.pseudorangeRateUncertainty,
                            cellJson,
                            simCard.state,
                            simCard.constellationType,
                            simCard.accumulatedDeltaRange,
                            simCard.accumulatedDeltaRangeUncertainty,
                            simCard.receivedSvTimeNanos,
                            simCard.receivedSvTimeUncertaintyNanos,
                            if (simCard.snrInDb != Double.MAX_VALUE) simCard.snrInDb else -9999.0,
                            simCard.multipathIndicator,
                            simCard.automaticGainControlLevelDb,
                            simCard.accumulatedDeltaRangeState
                        )
                    }
                    // As with every vector built in this file, offsets are added from the last
                    // element back to the first.
                    fbb.startVector(4, fa.size, 4)
                    for (k in fa.size - 1 downTo 0) {
                        fbb.addOffset(fa[k])
                    }
                    return fbb.endVector()
                }
            }
            return -1
        }

        /**
         * Like writeCellList, it skips null entries and returns -1 for a null or all-null list,
         * and it writes booleans as the bytes 1 or 0. Unlike writeCellList, it catches exceptions,
         * logs them under "gnss_fb" and returns -1.
         */
        fun writeWifiList(fbb: z3_2, wifis: List<SensorSample?>?): Int {
            if (wifis != null) {
                try {
                    val list = mutableListOf<SensorSample>()
                    for (wifi in wifis) {
                        wifi?.let {
                            list.add(it)
                        }
                    }
                    if (list.isNotEmpty()) {
                        val fa = IntArray(list.size)
                        for (k in list.indices) {
                            val wifi2 = list[k]
                            fa[k] = GnssBuilderHelper.createWifi(
                                fbb,
                                (if (wifi2.connected) 1 else 0).toByte(),
                                wifi2.bssid,
                                wifi2.rssi,
                                wifi2.frequency,
                                wifi2.channelWidth,
                                wifi2.scanTime,
                                (if (wifi2.passpoint) 1 else 0).toByte(),
                                (if (wifi2.rttResponder) 1 else 0).toByte(),
                                wifi2.age
                            )
                        }
                        fbb.startVector(4, fa.size, 4)
                        for (k2 in fa.size - 1 downTo 0) {
                            fbb.addOffset(fa[k2])
                        }
                        return fbb.endVector()
                    }
                } catch (e: Exception) {
                    EdgeToEdgeHelper.logException("gnss_fb", e)
                }
            }
            return -1
        }

        /**
         * Picks seconds, milliseconds or microseconds, rounds half away from zero, and right-pads
         * to at least 6 characters. Units switch at 999_500 ns and 999_500_000 ns, so 999_499
         * gives "999 µs", 999_500 gives "  1 ms", and 1_500_000_000 gives "  2 s ". The trailing
         * space after "s" keeps that unit two characters wide.
         */
        fun formatDuration(durationNs: Long): String {
            return "%6s".format(
                when {
                    // Negative branches subtract the half-unit because integer division truncates
                    // toward zero. For example, -1500 becomes (-2000)/1000 = -2, which prints as "
                    // -2 µs". Zero falls into the µs branch and prints "  0 µs".
                    durationNs <= -(999_500 * 1000).toLong() -> {
                        val truncated = durationNs.let { (it - 500_000_000) / 1000000000 }
                        "${truncated} s "
                    }

                    durationNs <= -(999_500).toLong() -> {
                        val truncated = durationNs.let { (it - 500_000) / 1000000 }
                        "${truncated} ms"
                    }

                    durationNs <= 0 -> {
                        val truncated = durationNs.let { (it - 500) / 1000 }
                        "${truncated} µs"
                    }

                    durationNs < 999_500 -> {
                        val truncated = durationNs.let { (it + 500) / 1000 }
                        "${truncated} µs"
                    }

                    durationNs < 999_500_000 -> {
                        val truncated = durationNs.let { (it + 500_000) / 1000000 }
                        "${truncated} ms"
                    }

                    else -> {
                        val truncated = durationNs.let { (it + 500_000_000) / 1000000000 }
                        "${truncated} s "
                    }
                }
            )
        }

        /**
         * Passes libraryInfo to submitRequest along with a new MultiCaseFunction built with the
         * argument 0.
         */
        suspend fun loadWithContinuation(libraryHandle: AsyncRequester, libraryInfo: String) {
            libraryHandle.submitRequest(libraryInfo, MultiCaseFunction(0))
        }

        /**
         * Writes the app id, the given location, the new satellites as a vector, the config text
         * (or "null"), the squareErrors int vector, and the snapshot's own location stamped with
         * the current wall and elapsed time. All of these are written before startObject(9). The
         * encoded string is reported with a fixed identifier only when it is non-empty.
         */
        fun buildAndSendGnssFix(
            timestamp: Long,
            snapshot: GnssFix,
            rssiData: List<GnssSatellite>,
            location: AmapLocation?,
            locationTs: Long,
            elapsedRealtime: Long,
            speed: Double
        ) {
            try {
                val builder = z3_2()
                val appIdOffset = builder.createString(UploadConfig.getAppId())
                val locationOffset = writeLocation(builder, location, locationTs, elapsedRealtime)
                // Because writeSatelliteList marks satellites as reported, calling this twice with
                // the same list includes those satellites only the first time.
                val satelliteListOffset = writeSatelliteList(builder, rssiData)
                builder.startVector(4, satelliteListOffset.size, 4)
                for (i in satelliteListOffset.size - 1 downTo 0) {
                    builder.addOffset(satelliteListOffset[i])
                }
                val satellitePropertiesOffset = builder.endVector()
                val reservedOffset = builder.createString(if (IoUtils.isEmpty(GnssConfig.configText)) "null" else GnssConfig.configText)
                builder.startVector(4, snapshot.squareErrors.size, 4)
                for (i in snapshot.squareErrors.size - 1 downTo 0) {
                    builder.addInt(snapshot.squareErrors[i])
                }
                val squareErrorsOffset = builder.endVector()
                val finalLocationOffset = writeLocation(builder, snapshot.location, System.currentTimeMillis(), SystemClock.elapsedRealtime())
                builder.startObject(9)
                builder.addLong(0, timestamp, 0)
                // Optional children are attached only when their offset is above 0, so a null
                // location leaves field 2 or 4 unset. The config string and the app id are always
                // attached.
                if (locationOffset > 0) {
                    builder.addOffset(2, locationOffset, 0)
                }
                if (satellitePropertiesOffset > 0) {
                    builder.addOffset(5, satellitePropertiesOffset, 0)
                }
                builder.addOffset(6, reservedOffset, 0)
                // fixType is narrowed with toByte, so a value above 127 wraps to a negative byte.
                builder.addByte(1, snapshot.fixType.toByte(), 0)
                if (squareErrorsOffset > 0) {
                    builder.addOffset(3, squareErrorsOffset, 0)
                }
                if (finalLocationOffset > 0) {
                    builder.addOffset(4, finalLocationOffset, 0)
                }
                builder.addDouble(7, speed, 0.0)
                builder.addOffset(8, appIdOffset, 0)
                builder.finish(builder.endObject())
                val encoded = ShareHelper.base64EncodeToString(IoUtils.compress(builder.sizedByteArray()))
                if (!IoUtils.isEmpty(encoded)) {
                    app.util3.AppUtils.reportBytes(100542, encoded.toByteArray())
                }
            } catch (e: Exception) {
                EdgeToEdgeHelper.logException("gnss_fb", e)
            }
        }

        /**
         * Follows the same steps as buildAndSendGnssFix, but the root has sixteen fields and is
         * reported under a different identifier. It adds GnssConfig.mode and an optional
         * location-info object, and narrows the visible, used and tracked counts to Short. It also
         * adds a locationFilled byte, an empty string in field 13 only when GnssConfig.networkType
         * is 2, and the constant 6000 in field 14.
         */
        fun buildAndSendGnssBatch(
            targetTsMs: Long,
            latestFix: GnssFix,
            addRssis: List<GnssSatellite>,
            locationFilled: Boolean,
            location: AmapLocation?,
            locationTs: Long,
            elapsedRealtime: Long,
            monotonicClock: AmapLocation?
        ) {
            try {
                val builder = z3_2()
                val appIdOffset = builder.createString(UploadConfig.getAppId())
                val locationOffset = writeLocation(builder, location, locationTs, elapsedRealtime)
                val satelliteListOffset = writeSatelliteList(builder, addRssis)
                builder.startVector(4, satelliteListOffset.size, 4)
                for (index in satelliteListOffset.size - 1 downTo 0) {
                    builder.addOffset(satelliteListOffset[index])
                }
                val satelliteListOff = builder.endVector()
                // For a LocationExtra, the non-empty extras text becomes the last string; for any
                // other type it is "". A null monotonicClock yields -1, which leaves field 3
                // unset.
                val monotonicClockOffset =
                    monotonicClock?.let { clock ->
                        val emptyStringOffset = builder.createString("")
                        val clockInfoOffset =
                            builder.createString(
                                if (clock is LocationExtra) {
                                    if (!IoUtils.isEmpty(clock.extras)) clock.extras else ""
                                } else {
                                    ""
                                }
                            )
                        GnssBuilderHelper.createLocationInfo(
                            builder,
                            clock.d,
                            clock.g,
                            clock.f,
                            clock.k,
                            clock.i,
                            emptyStringOffset,
                            clockInfoOffset
                        )
                    } ?: -1
                val jsonOffset = builder.createString(if (IoUtils.isEmpty(GnssConfig.configText)) "null" else GnssConfig.configText)
                val isExpedited =
                    if (GnssConfig.networkType == 2) builder.createString("") else -1
                builder.startVector(4, latestFix.squareErrors.size, 4)
                for (i2 in latestFix.squareErrors.size - 1 downTo 0) {
                    builder.addInt(latestFix.squareErrors[i2])
                }
                val offsets = builder.endVector()
                val finalLocationOffset = writeLocation(builder, latestFix.location, System.currentTimeMillis(), SystemClock.elapsedRealtime())
                builder.startObject(16)
                builder.addLong(0, targetTsMs, 0)
                builder.addByte(1, GnssConfig.mode.toByte(), 0)
                if (locationOffset > 0) {
                    builder.addOffset(2, locationOffset, 0)
                }
                if (monotonicClockOffset > 0) {
                    builder.addOffset(3, monotonicClockOffset, 0)
                }
                builder.addShort(5, latestFix.visibleCount.toShort(), 0)
                builder.addShort(6, latestFix.usedCount.toShort(), 0)
                builder.addShort(7, latestFix.trackedCount.toShort(), 0)
                if (satelliteListOff > 0) {
                    builder.addOffset(10, satelliteListOff, 0)
                }
                builder.addOffset(11, jsonOffset, 0)
                builder.addByte(4, latestFix.fixType.toByte(), 0)
                if (offsets > 0) {
                    builder.addOffset(8, offsets, 0)
                }
                if (finalLocationOffset > 0) {
                    builder.addOffset(9, finalLocationOffset, 0)
                }
                builder.addByte(12, (if (locationFilled) 1 else 0).toByte(), 0)
                if (isExpedited > 0) {
                    builder.addOffset(13, isExpedited, 0)
                }
                GnssPolicy.getInstance()
                builder.addLong(14, 6000, 0)
                builder.addOffset(15, appIdOffset, 0)
                builder.finish(builder.endObject())
                val encodedBytes = ShareHelper.base64EncodeToString(IoUtils.compress(builder.sizedByteArray()))
                if (!IoUtils.isEmpty(encodedBytes)) {
                    app.util3.AppUtils.reportBytes(100541, encodedBytes.toByteArray())
                }
            } catch (e: Exception) {
                EdgeToEdgeHelper.logException("gnss_fb", e)
            }
        }

        /**
         * Writes the location from uploadGnssReport and the counts and errors from gnssFix into a
         * thirteen-field root. When includeGnssDetails is true, it adds a Wi-Fi scan object and
         * one satellite object from the last entry of uploadGnssReport.satellites, without
         * checking or setting that satellite's reported flag.
         */
        fun buildAndSendGnssReport(
            timestamp: Long,
            gnssFix: GnssFix,
            uploadGnssReport: GnssReport,
            includeGnssDetails: Boolean
        ) {
            try {
                val builder = z3_2()
                val appIdOffset = builder.createString(UploadConfig.getAppId())
                val finalLocationOffset = writeLocation(builder, uploadGnssReport.location, uploadGnssReport.locationTime, uploadGnssReport.elapsedTime)
                val jsonOffset = builder.createString(if (IoUtils.isEmpty(GnssConfig.configText)) "null" else GnssConfig.configText)
                val wifiJsonOffset = builder.createString(if (!IoUtils.isEmpty(uploadGnssReport.wifiJson)) uploadGnssReport.wifiJson else "null")
                builder.startVector(4, gnssFix.squareErrors.size, 4)
                for (i in gnssFix.squareErrors.size - 1 downTo 0) {
                    builder.addInt(gnssFix.squareErrors[i])
                }
                val offsets = builder.endVector()
                val locationOffset = writeLocation(builder, gnssFix.location, System.currentTimeMillis(), SystemClock.elapsedRealtime())
                var satelliteOff = -1
                var wifiOff = -1
                if (includeGnssDetails) {
                    val wifis = uploadGnssReport.wifiList
                    val scanTimestamp = uploadGnssReport.scanTime
                    val scanElapsed = uploadGnssReport.scanElapsedTime
                    if (wifis != null) {
                        // An exception while writing Wi-Fi data is logged, and only the Wi-Fi
                        // object is dropped; the rest of the report is still built.
                        try {
                            val wifisVector = writeWifiList(builder, wifis)
                            builder.startObject(3)
                            builder.addLong(0, scanElapsed, 0)
                            builder.addLong(1, scanTimestamp, 0)
                            if (wifisVector > 0) {
                                builder.addOffset(2, wifisVector, 0)
                            }
                            wifiOff = builder.endObject()
                        } catch (e: Exception) {
                            EdgeToEdgeHelper.logException("gnss_fb", e)
                            wifiOff = -1
                        }
                    }
                }
                if (includeGnssDetails) {
                    uploadGnssReport.satellites?.lastOrNull()?.let { satellite ->
                        val cellsVector = writeCellList(builder, satellite.measurements)
                        val gnssClockOff = writeGnssClock(builder, satellite.clock)
                        builder.startObject(4)
                        builder.addLong(0, satellite.time, 0)
                        builder.addLong(1, satellite.elapsedTime, 0)
                        if (gnssClockOff > 0) {
                            builder.addOffset(3, gnssClockOff, 0)
                        }
                        if (cellsVector > 0) {
                            builder.addOffset(2, cellsVector, 0)
                        }
                        satelliteOff = builder.endObject()
                    }
                }
                builder.startObject(13)
                builder.addLong(0, timestamp, 0)
                if (satelliteOff > 0) {
                    builder.addOffset(2, satelliteOff, 0)
                }
                if (wifiOff > 0) {
                    builder.addOffset(3, wifiOff, 0)
                }
                builder.addByte(4, GnssConfig.mode.toByte(), 0)
                if (finalLocationOffset > 0) {
                    builder.addOffset(1, finalLocationOffset, 0)
                }
                builder.addShort(6, gnssFix.visibleCount.toShort(), 0)
                builder.addShort(7, gnssFix.usedCount.toShort(), 0)
                builder.addOffset(10, jsonOffset, 0)
                builder.addByte(5, gnssFix.fixType.toByte(), 0)
                if (offsets > 0) {
                    builder.addOffset(8, offsets, 0)
                }
                if (locationOffset > 0) {
                    builder.addOffset(9, locationOffset, 0)
                }
                builder.addOffset(11, appIdOffset, 0)
                // The Wi-Fi JSON string is always attached, and holds the literal "null" when the
                // report has none.
                builder.addOffset(12, wifiJsonOffset, 0)
                builder.finish(builder.endObject())
                val encodedBytes = ShareHelper.base64EncodeToString(IoUtils.compress(builder.sizedByteArray()))
                if (!IoUtils.isEmpty(encodedBytes)) {
                    app.util3.AppUtils.reportBytes(100840, encodedBytes.toByteArray())
                }
            } catch (e: Exception){
                EdgeToEdgeHelper.logException("gnss_fb", e)

            }
        }

        fun logFine(ref: Task, websocketClient: LogSource, logInfo: String) {
            // Builds one FINE message. For source "ws", info "sent" and task "t1", it reads "ws
            // sent" followed by 18 padding spaces and then ": t1". The info is left-aligned to 22
            // characters and never truncated.
            LogSink.logger.fine("${websocketClient.name} ${String.format("%-22s", logInfo)}: ${ref.name}")
        }
    }

}

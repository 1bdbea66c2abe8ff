/*
 * Collects unrelated static helpers in the companion object of an abstract class whose only
 * instance members are two view lookups left to subclasses. The SharedPreferences helpers swallow
 * and log every failure: reads fall back to the caller's default, and writes only stage values on
 * an Editor from openPrefsEditor, which reach storage once applyEditor runs. JSON helpers pass
 * values between JsonSerializer/JsonParser and org.json. getPathFromUri maps document, content and
 * file Uris to filesystem paths through getDataColumn. Other helpers check permissions with app
 * ops, read theme attributes, format numbers and dates for display, create media file paths and
 * map protocol names and locale indexes.
 */
package app.util3

import android.app.AppOpsManager
import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.Process
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import app.util2.AppUtils
import callbacks.ResultHandler
import com.bumptech.glide.c_2
import com.tencent.mm.opensdk.openapi.IWXAPI
import app.config.Logger2
import okhttp3.Protocol
import compat.AppOpsApi29
import compat.AppOpsCompat
import core.AppHolder
import events.EventLogger
import json.JsonParser
import json.JsonSerializer
import ui.ViewFinder
import util.StorageDirs
import util.TimeUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type
import java.math.BigDecimal
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects

/**
 * Subclasses supply findView and hasView; nothing in the companion object calls either.
 */
abstract class AppUtils2 {

    abstract fun findView(id: Int): View?

    abstract fun hasView(): Boolean

    companion object {
        /**
         * Process-wide mutable value, null until some caller assigns it.
         */
        @JvmField
        var wxApi: IWXAPI? = null

        /**
         * Process-wide mutable value, null until assigned.
         */
        @JvmField
        var networkConfig: ResultHandler? = null

        /**
         * Starts empty and is shared by every caller in the process.
         */
        @JvmField
        var appId = ""

        /**
         * Always returns exactly 24 characters: the package name padded with 28 '0' characters and
         * then cut to 24. For example, a 15-character package name gets nine zeros appended, and a
         * name longer than 24 characters is truncated. If the name can't be read, the Throwable
         * goes to ViewFinder.report and the padding alone is used.
         */
        @JvmStatic
        fun getPackageKey(): String {
            var packName: String
            try {
                packName = AppHolder.application.applicationContext.getPackageName()
            } catch (e: Throwable) {
                ViewFinder.report(e)
                packName = ""
            }
            return (packName + "0000000000000000000000000000").substring(0, 24)
        }

        @JvmStatic
        fun putPrefsString(editor: Editor?, key: String?, value: String?) {
            try {
                // A null editor throws from !! and lands in the catch, so the call only logs. On
                // success the value is merely staged until applyEditor (or commit) runs.
                editor!!.putString(key, value)
            } catch (e: Throwable) {
                Logger2.logError("SpUtil", "setPrefsStr", e)
            }
        }

        @JvmStatic
        fun putPrefsInt(editor: Editor?, key: String?, value: Int) {
            try {
                // Same staging and null handling as putPrefsString.
                editor!!.putInt(key, value)
            } catch (e: Throwable) {
                Logger2.logError("SpUtil", "setPrefsInt", e)
            }
        }

        @JvmStatic
        fun putPrefsLong(editor: Editor?, key: String?, value: Long) {
            try {
                editor!!.putLong(key, value)
            } catch (e: Throwable) {
                Logger2.logError("SpUtil", "setPrefsLong", e)
            }
        }

        @JvmStatic
        fun putPrefsBoolean(editor: Editor?, key: String?, value: Boolean) {
            try {
                // Failures are logged under the tag text "updatePrefsBoolean", not
                // "putPrefsBoolean".
                editor!!.putBoolean(key, value)
            } catch (e: Throwable) {
                Logger2.logError("SpUtil", "updatePrefsBoolean", e)
            }
        }

        /**
         * Each call returns a fresh Editor on the private preferences file named prefName. Nothing
         * staged on it is saved until it is passed to applyEditor.
         */
        @JvmStatic
        fun openPrefsEditor(context: Context, prefName: String?): Editor {
            var pref: SharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            var editor: Editor = pref.edit()
            return editor
        }

        /**
         * Null input gives null. The serializer's output is tested in this order: a simple type
         * becomes a quoted JSON string literal (a String abc becomes "abc" with the quotes), a
         * Collection becomes a JSON array, and a Map becomes a JSON object. Anything else throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun toJsonString(obj: Any?): String? {
            if (obj == null) {
                return null
            }
            var toO = JsonSerializer.serialize(obj)
            if (AppUtils.isSimpleType(toO!!::class.java)) {
                return org.json.JSONObject.quote(toO.toString())
            } else if (Collection::class.java.isAssignableFrom(toO::class.java)) {
                var toArr = org.json.JSONArray(toO as List<*>)
                return toArr.toString()
            } else if (Map::class.java.isAssignableFrom(toO::class.java)) {
                var toMap = org.json.JSONObject(toO as Map<*, *>)
                return toMap.toString()
            } else {
                throw IllegalArgumentException("Unsupported Class : " + toO::class.java)
            }
        }

        /**
         * Null or empty input returns null. Text is trimmed first, so " [1,2] " is read as
         * "[1,2]".
         */
        @JvmStatic
        fun parseJsonObject(s: String?, type: Type?): Any? {
            if (s != null && s.length != 0) {
                // Same whitespace rule as java.lang.String.trim()
                val s1 = s.trim { it <= ' ' }
                val o: Any
                // Bracketed or braced text is first built into an org.json value, and malformed
                // text throws JSONException from org.json. Any other text, such as 42 or a quoted
                // string, goes to JsonParser.parse as raw text.
                if (s1.startsWith("[") && s1.endsWith("]")) {
                    o = org.json.JSONArray(s1)
                } else {
                    if (!s1.startsWith("{") || !s1.endsWith("}")) {
                        return JsonParser.parse(s1, type)
                    }
                    o = org.json.JSONObject(s1)
                }
                return JsonParser.parse(o, type)
            }
            return null
        }

        /**
         * "mounted" and "mounted_ro" are the mounted and read-only mounted states, so this also
         * returns true when storage can't be written.
         */
        @JvmStatic
        fun isExternalStorageAvailable(): Boolean {
            val state = Environment.getExternalStorageState()
            return state != null && state.length > 0
                    && (state == "mounted" || state == "mounted_ro")
                    && Environment.getExternalStorageDirectory() != null
        }

        /**
         * Always reads the file named "pref", unlike the Long and String readers, which take a
         * file name. A stored value of another type throws ClassCastException, which is logged,
         * and the default is returned.
         */
        @JvmStatic
        fun getPrefsInt(context: Context, key: String?, defaultValue: Int): Int {
            try {
                var pSettings: SharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
                return pSettings.getInt(key, defaultValue)
            } catch (e: Throwable) {
                Logger2.logError("SpUtil", "getPrefsInt", e)
            }
            return defaultValue
        }

        /**
         * The default comes first in the parameter list here, unlike the other readers.
         */
        @JvmStatic
        fun getPrefsLong(defaultValue: Long, context: Context, prefName: String?, keyName: String?): Long {
            try {
                val pSettings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                return pSettings.getLong(keyName, defaultValue)
            } catch (e: Throwable) {
                Logger2.logError("SpUtil", "getPrefsLong", e)
            }
            return defaultValue
        }

        /**
         * Returns defaultValue when the key is absent, and that can be null if the caller passes
         * null.
         */
        @JvmStatic
        fun getPrefsString(context: Context, prefName: String?, keyName: String?, defaultValue: String?): String? {
            try {
                val pSettings: SharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                return pSettings.getString(keyName, defaultValue)
            } catch (e: Throwable) {
                Logger2.logError("SpUtil", "getPrefsInt", e)
            }
            return defaultValue
        }

        /**
         * A null argument fails the is-check and is skipped. Only Exception is swallowed, so an
         * Error thrown by close still propagates.
         */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            try {
                if (closeable is Closeable) {
                    closeable.close()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Copies [in1] into [out]; returns false if the copy fails.
         */
        @JvmStatic
        fun copyStream(in1: InputStream?, out: OutputStream?): Boolean {
            var bis: InputStream? = null
            var bos: BufferedOutputStream? = null

            try {
                bis = BufferedInputStream(in1)
                bos = BufferedOutputStream(out)
                // Copies in 1024-byte chunks until read returns -1. Writes go straight to out, and
                // bos only wraps out so that the finally block closes it. Both streams are closed
                // on every path, so the caller can't reuse them. A null in1 makes read throw
                // IOException, and a null out fails at !!, so either case returns false.
                val buf = ByteArray(1024)
                var len: Int
                while (bis.read(buf).also { len = it } != -1) {
                    out!!.write(buf, 0, len)
                }
                out!!.flush()
            } catch (e: Exception) {
                return false
            } finally {
                closeQuietly(bis)
                closeQuietly(bos)
            }
            return true
        }

        @JvmStatic
        fun formatDouble(value: Double?): String {
            // A null value throws from !! and is not caught. NaN and the infinities fail the range
            // test and become "—".
            val d: Double? = value!!.takeIf { Math.abs(it) <= Double.MAX_VALUE }
            if (d != null) {
                // valueOf goes through Double.toString, so 2.50 gives "2.5", 100.0 strips to 1E+2
                // and prints as "100", and 1e-7 prints as "0.0000001". Zero, including -0.0, is
                // rebuilt as unscaled 0 so that it always prints as "0".
                val decimal = BigDecimal.valueOf(d)
                val stripped = if (decimal.signum() == 0) {
                    BigDecimal(BigInteger.ZERO, 0)
                } else {
                    decimal.stripTrailingZeros()
                }
                return stripped.toPlainString()
            }
            return "—"
        }

        @JvmStatic
        fun getPathFromUri(context: Context, uri1: Uri): String? {
            // The application context is used for every query, so a short-lived caller context is
            // not held.
            var context = context.applicationContext
            var uri: Uri? = uri1
            if (DocumentsContract.isDocumentUri(context, uri1)) {
                if ("com.android.externalstorage.documents" as CharSequence == uri1.authority) {
                    // A document id such as "primary:DCIM/a.jpg" splits into a volume and a
                    // relative path. Only the primary volume is mapped, onto either the
                    // app-specific Pictures directory or the storage root, as
                    // EventLogger.useAppSpecificStorage() decides. Other volumes fall through to
                    // "".
                    val split = DocumentsContract.getDocumentId(uri1).split(":".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    if ("primary".equals(split[0], ignoreCase = true)) {
                        return if (EventLogger.useAppSpecificStorage()) "${context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/${split[1]}" else "${Environment.getExternalStorageDirectory()}/${split[1]}"
                    }
                } else if ("com.android.providers.downloads.documents" as CharSequence == uri1.authority) {
                    // The numeric row id is obtained from the document id through c_2.A and
                    // appended to the public downloads Uri, whose _data column holds the path.
                    return getDataColumn(
                        context, ContentUris.withAppendedId(
                            Uri.parse(
                                "content://downloads/public_downloads"
                            ), c_2.A(DocumentsContract.getDocumentId(uri1))
                        ), null, null
                    )
                } else if ("com.android.providers.media.documents" as CharSequence == uri1.authority) {
                    // An id such as "image:42" picks the MediaStore collection from its prefix and
                    // queries _id=42. An unknown prefix returns "" without any query.
                    val split2 = DocumentsContract.getDocumentId(uri1).split(":".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    val str = split2[0]
                    uri = when {
                        "image" == str -> {
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }
                        "video" == str -> {
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        }
                        "audio" == str -> {
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        }
                        else -> {
                            null
                        }
                    }
                    return if (uri == null) "" else getDataColumn(context, uri, "_id=?", arrayOf(split2[1]))
                }
            } else if ("content".equals(uri1.getScheme(), ignoreCase = true)) {
                // For this authority the last path segment is returned as is, with no query; any
                // other content Uri has its _data column queried directly.
                return if ("com.google.android.apps.photos.content" as CharSequence == uri1.authority) {
                    uri1.lastPathSegment
                } else getDataColumn(context, uri1, null, null)
            } else if ("file".equals(uri1.getScheme(), ignoreCase = true)) {
                return uri1.path
            }
            // Reached for other schemes and for document Uris from unhandled authorities or
            // non-primary volumes.
            return ""
        }

        @JvmStatic
        fun getDataColumn(
            context: Context,
            uri: Uri?,
            selection: String?,
            selectionArgs: Array<String>?
        ): String? {
            var cursor: Cursor? = null
            val column = "_data"
            return try {
                // Only the _data column is requested, and only the first row is read. Its value
                // can be null when the provider stores none.
                cursor = context.contentResolver.query(uri!!, arrayOf(column), selection, selectionArgs, null)
                // A null cursor or an empty result gives ""; the finally block still closes the
                // cursor on this early return.
                if (cursor == null || !cursor.moveToFirst()) {
                    return ""
                }
                cursor.getString(cursor.getColumnIndexOrThrow(column))
            } catch (e4: IllegalArgumentException) {
                // The provider has no "_data" column or rejected the query
                ""
            } finally {
                cursor?.close()
            }
        }

        /**
         * Returns 0 when [permission] (and its app op, if any) is granted, -1 when the
         * permission is denied and -2 when the app op is denied.
         */
        @JvmStatic
        fun checkOpPermission(context: Context, permission: String): Int {
            val myPid = Process.myPid()

            val myUid = Process.myUid()
            var packageName: String? = context.packageName
            // -1 is PackageManager.PERMISSION_DENIED, so a denied permission returns before any
            // app-op check.
            if (context.checkPermission(permission, myPid, myUid) == -1) {
                return -1
            }

            val op = AppOpsCompat.permissionToOp(permission)

            // A permission with no matching app op counts as granted once the plain permission
            // check has passed.
            if (op == null) {
                return 0
            }
            // Without a package name, the first package sharing this uid is used; a uid with no
            // packages is treated as denied.
            if (packageName == null) {
                val packages = context.packageManager.getPackagesForUid(myUid)
                if (packages != null && packages.isNotEmpty()) {
                    packageName = packages[0]
                } else {
                    return -1
                }
            }
            var mode: Int

            // myUid was read from Process.myUid, so only the package-name comparison can send
            // control to the else branch.
            if (Process.myUid() == myUid && Objects.equals(context.packageName, packageName)) {
                if (Build.VERSION.SDK_INT >= 29) {
                    val appOpsManager = AppOpsApi29.getAppOpsManager(context)
                    // On API 29 and above, the op must be allowed both for the Binder calling uid
                    // and for this app's own uid with its op package name. The second check runs
                    // only when the first returns 0.
                    mode = AppOpsApi29.checkOpNoThrow(appOpsManager, op, Binder.getCallingUid(), packageName)
                    if (mode == 0) {
                        mode = AppOpsApi29.checkOpNoThrow(appOpsManager, op, myUid, AppOpsApi29.getOpPackageName(context))
                    }
                } else {
                    // Below API 29, and for a foreign package, noteOp is used, which records the
                    // access as well as checking it.
                    mode = AppOpsCompat.noteOp(AppOpsCompat.getSystemService(context, AppOpsManager::class.java), op, packageName)
                }
            } else {
                mode = AppOpsCompat.noteOp(AppOpsCompat.getSystemService(context, AppOpsManager::class.java), op, packageName)
            }

            // 0 is AppOpsManager.MODE_ALLOWED, so ignored, errored or default modes all map to -2.
            return if (mode == 0) 0 else -2
        }

        @JvmStatic
        fun resolveThemeAttr(@AttrRes attrResId: Int, context: Context): TypedValue? {
            val typedValue = TypedValue()
            // Passing true resolves references to their final value. Null means the theme defines
            // no value for the attribute.
            return if (context.theme.resolveAttribute(attrResId, typedValue, true)) typedValue else null
        }

        @JvmStatic
        fun bonusThemeAttr(context: Context, str: String?, @AttrRes attrRes: Int): TypedValue {
            // The error names the component str and the attribute's resource name, so the missing
            // theme entry can be found.
            return resolveThemeAttr(attrRes, context)
                ?: throw IllegalArgumentException(
                    String.format(
                        "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                        str,
                        context.resources.getResourceName(attrRes)
                    )
                )
        }

        @JvmStatic
        fun formatCount(count: Int?): String = when {
            count == null -> "—"
            count < 0 -> "0"
            count < 1000 -> count.toString()
            else -> String.format(Locale.US, "%.1f", count.toDouble() / 1000).removeSuffix(".0") + "k"
        }

        /**
         * Formats a unix timestamp in seconds or a yyyy-MM-dd style date as yyyy.MM.dd;
         * anything else is returned cut to 32 characters.
         */
        @JvmStatic
        fun formatDate(s: String?): String? {
            var dateNiddle: Date? = null
            val raw = s?.trim().orEmpty()
            // Blank input and the literal "0" give null rather than a formatted value.
            if (raw.isBlank() || raw == "0") return null

            val timestamp = when {
                // All-digit text is taken as seconds, so 1700000000 becomes Date(1700000000000).
                // The upper bound keeps sec * 1000 within Long range. Text too long for
                // toLongOrNull leaves no date and falls through to raw.take(32).
                raw.all { it.isDigit() } -> {
                    val v = raw.toLongOrNull()
                    if (v != null) {
                        val sec = when {
                            v >= 1L && v < 9_223_372_036_854_776L -> v
                            else -> null
                        }
                        if (sec != null) dateNiddle = Date(sec * 1000)
                    }
                    dateNiddle
                }
                else -> {
                    // Patterns are tried lazily in order, and the first successful parse wins.
                    // parse(String) ignores trailing text, so a date followed by a time still
                    // matches, and the default lenient mode rolls out-of-range fields over instead
                    // of failing.
                    dateNiddle = sequenceOf("yyyy-MM-dd", "yyyy.MM.dd", "yyyy/MM/dd")
                        .map { pattern ->
                            runCatching {
                                val fmt = SimpleDateFormat(pattern, Locale.CHINA)
                                fmt.parse(raw)
                            }.getOrNull()
                        }
                        .firstOrNull { it != null }
                    dateNiddle
                }
            }

            return timestamp?.let {
                // Formats in the device's default time zone, so a timestamp near midnight can show
                // a different day on different devices.
                SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(it)
            } ?: raw.take(32)
        }

        @JvmStatic
        fun createMediaFile(
            context: Context,
            str: String?,
            str2: String?,
            str3: String?,
            i: Int
        ): File {
            val appContext = context.applicationContext
            val file: File
            // A non-empty str3 is treated as the target directory: its parent and then the
            // directory itself are created. Otherwise the DCIM/Camera folder is used when external
            // storage is mounted, or else the folder StorageDirs gives for type i.
            if (TextUtils.isEmpty(str3)) {
                val dir: File
                if (TextUtils.equals("mounted", Environment.getExternalStorageState())) {
                    dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    val separator = File.separator
                    file = File(dir.absolutePath + separator + "Camera" + separator)
                } else {
                    dir = File(StorageDirs.getDirectory(i, appContext))
                    file = File(dir.absolutePath + File.separator)
                }
                if (!dir.exists()) {
                    dir.mkdirs()
                }
            } else {
                file = File(str3)
                if (!Objects.requireNonNull<File>(file.parentFile).exists()) {
                    file.parentFile.mkdirs()
                }
            }
            // The results of mkdirs are ignored, so a failed creation is discovered only when the
            // file is written.
            if (!file.exists()) {
                file.mkdirs()
            }
            val z = TextUtils.isEmpty(str)
            // i picks the type: 2 gives "VID_…mp4", 3 gives "AUD_…amr", and anything else gives
            // "IMG_" plus str2 (".jpg" when empty), so str2 must include its dot. A non-empty str
            // is used as the whole file name. Only directories are created here, never the
            // returned file.
            val str4 = if (i == 2) {
                if (z) TimeUtils.buildFileName("VID_") + ".mp4" else str
            } else if (i == 3) {
                if (z) TimeUtils.buildFileName("AUD_") + ".amr" else str
            } else {
                val str5 = if (TextUtils.isEmpty(str2)) ".jpg" else str2
                if (z) TimeUtils.buildFileName("IMG_") + str5 else str
            }
            return File(file, str4)
        }

        @JvmStatic
        fun applyEditor(editor: Editor?) {
            // apply writes asynchronously, and a null editor is ignored. Call this after the put
            // helpers, because their values are only staged until then.
            editor?.apply()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun parseProtocol(protocol: String): Protocol {
            // Matching is exact and case-sensitive, so "HTTP/1.1" throws IOException.
            return when (protocol) {
                "http/1.0" -> return Protocol.HTTP_1_0

                "http/1.1" -> return Protocol.HTTP_1_1

                "h2_prior_knowledge" -> return Protocol.H2_PRIOR_KNOWLEDGE

                "h2" -> return Protocol.HTTP_2

                "spdy/3.1" -> return Protocol.SPDY_3

                "quic" -> return Protocol.QUIC

                else -> throw IOException("Unexpected protocol: $protocol")
            }
        }

        @JvmStatic
        fun getLocaleByIndex(index: Int): Locale {
            // Index 0, negatives and any value above 13 fall to Locale.CHINESE. Index 7 sets a
            // language with no country.
            return when (index) {
                1 -> Locale.TRADITIONAL_CHINESE
                2 -> Locale.ENGLISH
                3 -> Locale.KOREA
                4 -> Locale.GERMANY
                5 -> Locale.FRANCE
                6 -> Locale.JAPAN
                7 -> Locale("vi")
                8 -> Locale("es", "ES")
                9 -> Locale("pt", "PT")
                10 -> Locale("ar", "AE") // امارات
                11 -> Locale("ru", "RU")
                12 -> Locale("cs", "CZ")
                13 -> Locale("kk", "KZ")

                else -> Locale.CHINESE
            }
        }

        @JvmStatic
        fun getPrefsBoolean(context: Context, prefName: String?, defaultValue: Boolean): Boolean {
            try {
                // The parameter named prefName is used as the key inside the fixed "pref" file.
                val pSettings = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
                return pSettings.getBoolean(prefName, defaultValue)
            } catch (e: Throwable) {
                Logger2.logError("SpUtil", "getPrefsBoolean", e)
            }
            return defaultValue
        }

        @JvmStatic
        fun getThemeBoolean(context: Context, attr1: Int, default: Boolean): Boolean {
            val valueObj = resolveThemeAttr(attr1, context)
            // Only a boolean-typed attribute counts; an integer or any other resolved type returns
            // the default, and for booleans any nonzero data means true.
            return if (valueObj != null && valueObj.type == TypedValue.TYPE_INT_BOOLEAN) {
                valueObj.data != 0
            } else {
                default
            }
        }
    }
}

/*
 * Collects unrelated static helpers in the companion object, plus five abstract hooks that
 * subclasses must supply. parsePathNodes splits a path-data string into command segments and reads
 * each segment's numbers with its own scanner. copyFloats trims the number buffer, and isPathCmd
 * decides where segments break. The byte and string helpers (blank checks, SHA-1 hex, gzip,
 * length-prefixed Base64) keep no state. showToast shares lastToastText and lastToastTime across
 * calls to suppress repeats, while getAnalyticsClient and createEntry lazily build process-wide
 * singletons under locks and createEntry hands each new CacheEntry to computeChecksum.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.widget.Toast
import analytics.AnalyticsClient
import app.device.AppHelper
import app.tasks.ViewTextUtils
import appinfo.ActivityUtils
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.AppVersionInfo
import com.obdavio.qinghuan.network.AppVersionRules
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.system.SystemGateActivity
import device.DeviceConstants
import futures.ConnectionSpecs
import futures.RequestOptions
import futures.ResultCallback
import graphics.AvatarPlaceholder
import icons.IconLoader
import prefs.StringFormatter
import storage.AnalyticsStore
import threading.MainThreadDispatcher
import util.PendingMessageRunnable
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * 包含多个真实用途的统一工具合集
 */
abstract class CommonUtils {
    companion object {
        /**
         * 路径节点解析
         *
         * 作用：把路径数据字符串按命令字母逐段拆分，并将每段解析为 [AvatarPlaceholder]
         * （含 float[] 参数）。解析异常时抛出带出错片段的 RuntimeException。
         */
        fun parsePathNodes(path: String): Array<AvatarPlaceholder> {
            // Example: "M10 20L5 5z" yields the segments "M10 20" and "L5 5" inside the loop, and
            // the final "z" is added by the check after it. An empty path returns an empty array.
            val nodes = ArrayList<AvatarPlaceholder>()
            // start marks the current segment's first character and end scans for the next command
            // letter. end begins at 1, so the first character is never treated as a break.
            var start = 0
            var end = 1
            while (end < path.length) {
                while (end < path.length && !isPathCmd(path[end])) {
                    end++
                }
                // Whitespace-only segments, such as a leading space before the first command, trim
                // to empty and are skipped.
                val s = path.substring(start, end).trim()
                if (s.isNotEmpty()) {
                    // Close-path commands carry no numbers, so their arguments are not scanned.
                    val floats: FloatArray = if (s[0] == 'z' || s[0] == 'Z') {
                        FloatArray(0)
                    } else {
                        try {
                            // Every number takes at least one character, so s.length bounds the
                            // count and buf cannot overflow.
                            val buf = FloatArray(s.length)
                            var n = 0
                            val len = s.length
                            // Index 0 is the command letter, so number scanning starts at 1.
                            var i = 1
                            while (i < len) {
                                // checkE is true right after an e or E, so a following '-' is read
                                // as the exponent's sign rather than a new number, as in 1e-5.
                                var checkE = false
                                var inNumber = false
                                var endParsed = false
                                var j = i
                                while (j < s.length) {
                                    val ch = s[j]
                                    // A '-' anywhere but the token start, and not after an
                                    // exponent letter, begins the next number, so "10-5" splits
                                    // into two tokens.
                                    if (ch == '-' && j != i && !checkE) {
                                        endParsed = true
                                        break
                                    } else if (ch == '.') {
                                        // A second '.' in the same token starts a new number, so
                                        // ".5.5" ends its first token at ".5".
                                        if (inNumber) {
                                            endParsed = true
                                            break
                                        } else {
                                            inNumber = true
                                            checkE = false
                                        }
                                    } else {
                                        // Spaces and commas end a token without becoming part of
                                        // any number.
                                        if (ch == ' ') {
                                            break
                                        }
                                        if (ch != 'e' && ch != 'E') {
                                            checkE = false
                                            if (ch == ',') {
                                                break
                                            }
                                        } else {
                                            checkE = true
                                        }
                                    }
                                    j++
                                }
                                // Empty tokens, such as the gap between two separators, add
                                // nothing.
                                if (i < j) {
                                    buf[n] = s.substring(i, j).toFloat()
                                    n++
                                }
                                if (endParsed) {
                                    // Backing up one lets the '-' or '.' that ended the token
                                    // become the start of the next token after i++.
                                    i = j - 1
                                }
                                i++
                            }
                            // Trims the buffer to the n values actually parsed.
                            copyFloats(buf, n)
                        } catch (nfe: NumberFormatException) {
                            // toFloat failures are rethrown with the whole segment text for
                            // context, and the original exception is kept as the cause.
                            throw RuntimeException(
                                StringFormatter.joinThree(
                                    "error in parsing \"",
                                    s,
                                    "\""
                                ), nfe
                            )
                        }
                    }
                    nodes.add(AvatarPlaceholder(s[0], floats))
                }
                start = end
                end++
            }
            // After the loop, a single leftover character becomes its own node with no numbers, as
            // the final "z" in "M1 2z" does. When the last segment was already added inside the
            // loop, start equals path.length, so nothing is added twice.
            if (end - start == 1 && start < path.length) {
                nodes.add(AvatarPlaceholder(path[start], FloatArray(0)))
            }
            return nodes.toTypedArray()
        }

        /**
         * 路径节点拷贝
         *
         * 作用：返回给定 path 节点数组的副本，每个节点都会被单独复制。
         */
        fun copyPathNodes(src: Array<AvatarPlaceholder>): Array<AvatarPlaceholder> =
            Array(src.size) { i -> AvatarPlaceholder(src[i]) }

        /**
         * Works like Arrays.copyOf: [1,2,3] with newLength 2 gives [1,2], and with 5 gives
         * [1,2,3,0,0].
         */
        fun copyFloats(original: FloatArray, newLength: Int): FloatArray {
            if (newLength < 0) {
                throw IllegalArgumentException()
            }
            val length = original.size
            if (length < 0) {
                throw ArrayIndexOutOfBoundsException()
            }
            val count = Math.min(newLength, length)
            val result = FloatArray(newLength)
            System.arraycopy(original, 0, result, 0, count)
            return result
        }

        /**
         * Returns the SHA-1 of the UTF-8 bytes as 40 lowercase hex characters. Null, empty or
         * whitespace-only input gives null, and so does any exception.
         */
        fun computeDigest(input: String?): String? {
            return try {
                if (isBlank(input)) {
                    null
                } else {
                    val md = MessageDigest.getInstance("SHA-1")
                    md.update(input!!.toByteArray(StandardCharsets.UTF_8))
                    val digest = md.digest()
                    val sb = StringBuilder()
                    for (b in digest) {
                        // %02x formats a Byte as unsigned, so -1 becomes "ff" and 10 becomes "0a",
                        // keeping two characters per byte.
                        sb.append(String.format("%02x", b))
                    }
                    sb.toString()
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * A null map, a missing key or a null value gives "". A value that is not a String makes
         * the cast throw ClassCastException.
         */
        fun getStringOrEmpty(map: Map<*, *>?, key: String?): String {
            if (map != null) {
                val value = map[key] as String?
                if (value != null) {
                    return value
                }
            }
            return ""
        }

        /**
         * null, "" and whitespace-only strings such as " \t" count as blank. The loop returns
         * false at the first non-whitespace character.
         */
        fun isBlank(value: String?): Boolean {
            if (value != null) {
                val length = value.length
                if (length != 0) {
                    for (i in 0..<length) {
                        if (!value[i].isWhitespace()) {
                            return false
                        }
                    }
                }
            }
            return true
        }

        fun isNotBlank(value: String?): Boolean = !isBlank(value)

        /**
         * Kotlin's == is null-safe, so two nulls are equal and null never equals a non-null
         * string.
         */
        fun equalsNullSafe(a: String?, b: String?): Boolean = a == b

        /**
         * Writes the most significant byte first: 0x01020304 gives [1, 2, 3, 4], and -1 gives four
         * 0xFF bytes.
         */
        fun intToBytesBigEndian(value: Int): ByteArray = byteArrayOf(
            ((value shr 24) and 0xFF).toByte(), ((value shr 16) and 0xFF).toByte(),
            ((value shr 8) and 0xFF).toByte(), (value and 0xFF).toByte()
        )

        @Throws(IOException::class)
        fun gzipCompress(data: ByteArray): ByteArray {
            var input: ByteArrayInputStream? = null
            var output: ByteArrayOutputStream? = null
            var gzip: GZIPOutputStream? = null
            try {
                input = ByteArrayInputStream(data)
                output = ByteArrayOutputStream()
                gzip = GZIPOutputStream(output)
                // Copies the input through the compressor in 4096-byte chunks until read returns
                // -1.
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) {
                        break
                    }
                    gzip.write(buffer, 0, read)
                }
                gzip.flush()
                // finish writes the gzip trailer into output, so toByteArray must come after it to
                // return a complete stream.
                gzip.finish()
                return output.toByteArray()
            } finally {
                // 关闭时的异常被忽略
                try {
                    input?.close()
                } catch (e: Exception) {
                }
                try {
                    output?.close()
                } catch (e: Exception) {
                }
                try {
                    gzip?.close()
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Input that is not gzip makes the GZIPInputStream constructor throw an IOException, which
         * reaches the caller. Close failures are swallowed as in gzipCompress.
         */
        @Throws(IOException::class)
        fun gzipDecompress(data: ByteArray): ByteArray {
            var output: ByteArrayOutputStream? = null
            var gzip: GZIPInputStream? = null
            var input: ByteArrayInputStream? = null
            try {
                input = ByteArrayInputStream(data)
                gzip = GZIPInputStream(input)
                val buffer = ByteArray(4096)
                output = ByteArrayOutputStream()
                while (true) {
                    val read = gzip.read(buffer, 0, 4096)
                    if (read == -1) {
                        break
                    }
                    output.write(buffer, 0, read)
                }
                output.flush()
                return output.toByteArray()
            } finally {
                // 关闭时的异常被忽略
                try {
                    output?.close()
                } catch (e: Exception) {
                }
                try {
                    gzip?.close()
                } catch (e: Exception) {
                }
                try {
                    input?.close()
                } catch (e: Exception) {
                }
            }
        }

        /**
         * A null context returns null. The first call creates the AnalyticsStore under a lock on
         * its class and sets AnalyticsClient.store before creating the client. Later calls return
         * the existing instance and ignore context and name.
         */
        fun getAnalyticsClient(context: Context?, name: String?): AnalyticsClient? {
            if (context == null) {
                return null
            }
            if (AnalyticsClient.instance == null) {
                val store = synchronized(AnalyticsStore::class.java) {
                    if (AnalyticsStore.instance == null) {
                        AnalyticsStore.instance = AnalyticsStore(context, name)
                    }
                    AnalyticsStore.instance
                }
                AnalyticsClient.store = store
                AnalyticsClient.instance = AnalyticsClient(18)
            }
            return AnalyticsClient.instance
        }

        /**
         * Gives the same result as computeDigest: lowercase SHA-1 hex of the UTF-8 bytes, or null
         * for blank input or any failure.
         */
        fun sha1Hex(input: String?): String? {
            return try {
                if (isBlank(input)) {
                    null
                } else {
                    val md = MessageDigest.getInstance("SHA-1")
                    md.update(input!!.toByteArray(StandardCharsets.UTF_8))
                    val digest = md.digest()
                    val sb = StringBuilder()
                    for (b in digest) {
                        sb.append(String.format("%02x", b))
                    }
                    sb.toString()
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Before Base64, the layout is a 4-byte little-endian input.length followed by the gzip
         * stream. That length is the UTF-16 char count, not the UTF-8 byte count. For "abc" the
         * header is 03 00 00 00. Any exception yields "".
         */
        fun compressToBase64(input: String): String = try {
            val lengthHeader = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(input.length)
                .array()
            val byteStream = ByteArrayOutputStream(input.length)
            val gzip = GZIPOutputStream(byteStream)
            gzip.write(input.toByteArray(StandardCharsets.UTF_8))
            // Closing the gzip stream writes its trailer, so byteStream holds complete data only
            // after this line.
            gzip.close()
            byteStream.close()
            val result = ByteArray(4 + byteStream.toByteArray().size)
            System.arraycopy(lengthHeader, 0, result, 0, 4)
            System.arraycopy(byteStream.toByteArray(), 0, result, 4, byteStream.toByteArray().size)
            // Flag 8 is Base64.URL_SAFE, so '-' and '_' replace '+' and '/'. Without NO_WRAP, long
            // output contains line breaks.
            Base64.encodeToString(result, 8)
        } catch (e: Exception) {
            ""
        }

        /**
         * Joins payload, uuid, createdAt, tag and deviceId in that order and runs Adler-32 over
         * the bytes in the default charset. A blank join skips the computation.
         */
        fun computeChecksum(entry: CacheEntry) {
            val combined = entry.payload + entry.uuid + entry.createdAt + entry.tag + entry.deviceId
            if (!DeviceConstants.isBlank(combined)) {
                val crc = java.util.zip.Adler32()
                crc.reset()
                crc.update(combined.toByteArray())
                // 校验值计算后未被使用
                crc.value
            }
        }

        /**
         * require throws IllegalArgumentException when AppVersionRules.isValidForceUpdate rejects
         * the update for the current endpoint host, so no intent is built in that case. The intent
         * targets SystemGateActivity and carries system_gate_type FORCE_UPDATE plus each update
         * field under a force_update_ key.
         */
        fun buildForceUpdateIntent(context: Context, update: AppVersionInfo): Intent {
            val packageInfo = ActivityUtils.getPackageInfo(context)
            require(
                AppVersionRules.isValidForceUpdate(
                    update,
                    9,
                    app.util.ActivityUtils.currentEndpoint(context).host
                )
            )
            return Intent(context, SystemGateActivity::class.java)
                .putExtra("system_gate_type", "FORCE_UPDATE")
                .putExtra("force_update_platform", update.platform)
                .putExtra("force_update_version_code", update.latestVersionCode)
                .putExtra("force_update_version_name", update.latestVersionName)
                .putExtra("force_update_release_notes", update.releaseNotes)
                .putExtra("force_update_download_url", update.downloadUrl)
                .putExtra("force_update_download_size_bytes", update.downloadSizeBytes)
                .putExtra("force_update_download_sha256", update.downloadSha256)
        }

        /**
         * Negative input is clamped to 0. Minutes are not wrapped into hours, so 125 passes 2 and
         * 5, and 3700 passes 61 and 40, to the "%02d:%02d" pattern.
         */
        fun formatDuration(totalSeconds: Int): String {
            val safeSeconds = totalSeconds.coerceAtLeast(0)
            return ViewTextUtils.formatArgs(
                arrayOf(
                    (safeSeconds / 60) as Any,
                    (safeSeconds % 60) as Any
                ), 2, "%02d:%02d", "format(...)"
            )
        }

        /**
         * Delegates to the IconLoader singleton and passes a null result through.
         */
        fun loadIcon(context: Context, drawableId: Int): Drawable? =
            IconLoader.getInstance().loadDrawable(context, drawableId)

        /**
         * Starts UserProfileActivity from the given activity, passing the id under the person_id
         * extra.
         */
        @JvmStatic
        fun openUserProfile(activity: MainActivity, personId: String) {
            activity.startActivity(
                Intent(activity, UserProfileActivity::class.java)
                    .putExtra("person_id", personId)
            )
        }

        /**
         * Suppresses a repeat: when less than 1000 ms have passed since lastToastTime and the text
         * equals lastToastText, nothing is shown. lastToastTime only moves once the window has
         * expired, so repeated calls do not extend it.
         */
        @JvmStatic
        fun showToast(context: Context, message: String?) {
            val current = System.currentTimeMillis()
            if (current - lastToastTime < 1000L) {
                // TextUtils.equals treats two nulls as equal, so repeated null messages are also
                // suppressed.
                if (TextUtils.equals(message, lastToastText)) {
                    return
                }
            } else {
                lastToastTime = current
            }
            AppHelper.getInstance()
            val applicationContext = context.applicationContext
            MainThreadDispatcher.handler
            // On the main thread the toast shows at once and its text is recorded for the next
            // duplicate check. From other threads the message is posted to the main thread
            // instead, and this method leaves lastToastText unchanged on that path.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                lastToastText = message
                return
            }
            // 非主线程时交给主线程显示
            MainThreadDispatcher.post(PendingMessageRunnable(context, message))
        }

        // region shared state and helpers
        @JvmField
        var lastToastText: String? = null
        /**
         * Start of the current 1000 ms duplicate window in epoch milliseconds. At 0 the first
         * toast always opens a new window.
         */
        var lastToastTime: Long = 0L
        /**
         * Outer monitor for createEntry, so entries are created one at a time.
         */
        val lock = Object()
        var sharedEntry: CacheEntry? = null
        /**
         * Returns null for a null context or a blank id. Otherwise it lazily creates and
         * initializes the SollatixRecord singleton and takes its cached id, or generates one,
         * while holding the record's monitor. It drops one trailing newline, so "abc\n" becomes
         * "abc", then fills a new CacheEntry.
         */
        fun createEntry(context: Context?): CacheEntry? {
            if (context != null) {
                synchronized(lock) {
                    if (SollatixRecord.instance == null) {
                        synchronized(SollatixRecord.Companion.instanceLock) {
                            // Checked again under instanceLock, so only one SollatixRecord is
                            // created and initialized.
                            if (SollatixRecord.instance == null) {
                                SollatixRecord.instance = SollatixRecord(context)
                                SollatixRecord.instance!!.initialize()
                            }
                        }
                    }
                    val record = SollatixRecord.instance!!
                    val id = synchronized(record) {
                        val cachedId = record.cachedId
                        cachedId
                            ?: record.generateId()
                    }
                    if (!DeviceConstants.isBlank(id)) {
                        val trimmedId = if (id.endsWith("\n"))
                            id.substring(0, id.length - 1)
                        else
                            id
                        // Fields are reset to defaults and then filled: payload gets the id, uuid
                        // and deviceId both get the same c_2.f() value, createdAt gets the current
                        // time and tag stays empty. computeChecksum runs last, so it sees the
                        // final values.
                        return CacheEntry().also { entry ->
                            entry.deviceId = ""
                            entry.tag = ""
                            entry.uuid = ""
                            entry.payload = ""
                            entry.createdAt = 0L
                            val tag = System.currentTimeMillis()
                            val tag2 = com.bumptech.glide.c_2.f()
                            entry.uuid = tag2
                            entry.deviceId = tag2
                            entry.createdAt = tag
                            entry.tag = ""
                            entry.payload = trimmedId
                            computeChecksum(entry)
                        }
                    }
                }
            }
            return null
        }

        // 命令字母判定：e/E 属于数字的指数部分，不算命令
        private fun isPathCmd(c: Char): Boolean =
            ((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) && c != 'e' && c != 'E'
        // endregion
    }

    /**
     * Abstract hooks for subclasses. Nothing in the companion calls them, so their behaviour comes
     * only from implementations.
     */
    abstract fun onDispatch(api: ConnectionSpecs, firstAddr: ResultCallback?, secondAddr: ResultCallback?): Boolean

    abstract fun onPrepare(api: ConnectionSpecs, options: RequestOptions): Boolean

    abstract fun onSwap(first: ResultCallback?, second: ResultCallback?)

    abstract fun onProcess(api: ConnectionSpecs, expected: Any?, desired: Any?): Boolean

    abstract fun onOwnerChanged(slot: ResultCallback?, previous: Thread?)
}

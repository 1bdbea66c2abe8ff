/*
 * Static helpers live in the companion: a flat distance estimate between two coordinates,
 * day-start and timestamp correction, a gzip-then-encrypt upload through NetHelper, quote
 * escaping, SQL execution, a 600 ms throttle, and a lookup of a flatbuffer metadata block inside a
 * mapped binary. The reporting helpers do nothing while manager is null; once it is set they pass
 * data to CacheEntry or its uploader. init fills the shared mutable statics buffers, tag and
 * maxId. The abstract class implements ModuleContract with empty Glide hooks and leaves onPoint
 * and onText to subclasses.
 */
package app.util3

import android.content.Context
import android.database.SQLException
import android.os.SystemClock
import app.chat.util.ChatView
import app.wrapper.TypedWrapper
import com.bumptech.glide.Registry as j_2
import com.obdavio.qinghuan.media.QinghuanGlideModule
import compress.GzipUtils
import db.Database
import module.ModuleContract
import net.NetHelper
import record.ActiveRecordState
import report.CacheEntry
import request.HttpRequest
import request.HttpResponse
import response.ExtendedResponse
import result.UploadResult
import androidx.emoji2.text.flatbuffer.MetadataList as PlaceholderItemView
import uploader.Uploader
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.Calendar
import java.util.Date
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow

abstract class AppUtils : ModuleContract {

    /**
     * All state here is process-wide and shared by every caller; only manager is volatile.
     */
    companion object {
        /**
         * Holds the elapsedRealtime value of the last call to isThrottled that was not throttled.
         */
        @JvmField
        var lastCheckTime: Long = 0
        /**
         * A non-null value is the switch that enables reportBytes, reportCount and storeAndLog.
         */
        @Volatile
        @JvmField
        var manager: TypedWrapper? = null
        @JvmField
        var buffers: HttpRequestBuilder? = null
        @JvmField
        var tag: String = ""
        /**
         * Only ever raised, by init, and never reset, so it keeps the largest conditionList entry
         * seen across all calls.
         */
        @JvmField
        var maxId: Int = 0

        /**
         * Returns metres on a local flat projection, so it suits short distances only: the
         * east-west offset is scaled by cos(lat1) and both offsets use one radius d.
         */
        @JvmStatic
        fun distance(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
            // 给定椭圆方程：x^2/a^2 + y^2/b^2 = 1
            val a: Double = 6378137.0 // 半径
            val b: Double = 6356725.0 // 半径
            val radPerDeg: Double = 0.01745329238474369

            // Converts lat1 to radians before taking the cosine.
            val coslat1: Double = cos(3.1415927410125732 * lat1 / 180)
            val dLongRadian: Double = (lon2 * radPerDeg - lon1 * radPerDeg)
            // 按纬度在两个半径之间线性插值
            val  d: Double = (90 - lat1) * (a - b) / 90 + b


            val x1: Double = dLongRadian * (coslat1 * d)
            val y1: Double = (lat2 * radPerDeg - lat1 * radPerDeg) * d

            // 使用勾股定理计算两点之间的距离
            val distance: Double = (x1 * x1 + y1 * y1).pow(0.5)

            return distance
        }

        /**
         * Returns 1 on success and 0 if building HttpRequestBuilder throws; on failure tag and
         * maxId keep their old values.
         */
        @JvmStatic
        fun init(
            tagDesc: String,
            metadata: IntArray?,
            queryFields: IntArray?,
            whereClause: DoubleArray?,
            conditionList: IntArray?,
            primaryKeys: IntArray?,
        ): Int {
            try {
                buffers = HttpRequestBuilder(
                    metadata, queryFields, whereClause, conditionList, primaryKeys
                )
                tag = tagDesc
                // Example: maxId 0 and conditionList [3, 9, 2] leaves maxId at 9; a null list
                // leaves it unchanged.
                conditionList?.forEachIndexed { index, i ->
                    if (i > maxId) maxId = i
                }
                return 1
            } catch (_: Exception) {
                return 0
            }
        }

        /**
         * Uses the default time zone, so the result is local midnight of the day that contains ts.
         */
        @JvmStatic
         fun startOfDay(ts: Long): Long {
            val cal: Calendar = Calendar.getInstance()
            cal.time = Date(ts)
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.timeInMillis
        }

        /**
         * The result is SUCCESS only when the status is 200 and the body is exactly "true"; an
         * ExtendedResponse otherwise yields code -1 with its extra, and every other outcome,
         * including any thrown error, yields FAILED.
         */
        @JvmStatic
        fun postData(endpoint: String, body: ByteArray?): UploadResult {
            var result: UploadResult = UploadResult.FAILED
            try {
                var gzip: ByteArray? = null
                var x: String? = null
                // The pipeline order is compress, then encrypt, then post; an empty result at
                // either step stops the upload.
                gzip = GzipUtils.gzip(body)
                if ((gzip == null) || (gzip.size  < 1)) {
                    x = "gzip is null"
                    LogHelper.warn("upnethelper", x)
                    return result
                }

                val encrypted: ByteArray? = NetHelper.cipher.encrypt(gzip, 1)
                if ((encrypted == null) || (encrypted.size < 1)) {
                    x = "xxt is null"
                    LogHelper.warn("upnethelper", x)
                    return result
                }

                val request: HttpRequest = HttpRequest()
                request.url = endpoint
                request.prepare()
                request.put("ext", "120")
                request.body = encrypted
                val response: HttpResponse? = NetHelper.client().post(request)

                if ((response == null)) {
                    x = "httpPost-网络返回结果为 null"
                    LogHelper.warn("upnethelper", x)
                    return result
                }

                val responseData: ByteArray? = response.data
                if ((responseData == null)) {
                    x = "httpPost-网络返回结果为 null"
                    LogHelper.warn("upnethelper", x)
                    return result
                }

                val code: Int = response.code
                // The body is decoded as UTF-8 and compared without trimming, so "true\n" does not
                // count as success.
                val i: String = String(responseData, charset("UTF-8"))
                if (code == 200 && "true" == i) result = UploadResult.SUCCESS
                else if (response is ExtendedResponse) result = UploadResult(-1, response.extra)
            } catch (t: Throwable) {
                LogHelper.error("upnethelper", t)
            }

            return result
        }

        /**
         * Example: a"b followed by a newline becomes "a%22b%0A", with the surrounding quotes
         * added.
         */
        @JvmStatic
        fun appendQuoted(sb: StringBuilder, str: String) {
            sb.append('"')
            val len: Int = str.length
            var i = 0
            while (i < len) {
                val c: Char = str[i]
                if (c == '\n') {
                    sb.append("%0A")
                } else if (c == '\r') {
                    sb.append("%0D")
                } else if (c == '\"') sb.append("%22")
                else sb.append(c)
                i++
            }

            sb.append('"')
        }

        @JvmStatic
        fun execSql(conn: Database, sql: String) {
            // use closes the compiled statement even when execute throws.
            conn.compile(sql).use { ps -> ps.execute() }
        }

        /**
         * When wrongTs is more than offset 365-day years away from correctTs, it keeps wrongTs's
         * time of day but moves it onto correctTs's date; otherwise, or on any error, wrongTs
         * comes back unchanged.
         */
        @JvmStatic
        fun adjustForDst(offset: Int, wrongTs: Long, correctTs: Long): Long {
            try {
                // The first factor is a Long, so the millisecond product cannot overflow Int.
                if (offset > 0 && abs(wrongTs - correctTs) > (offset.toLong() * 365 * 24 * 60 * 60 * 1000)) {
                    val tsDiff: Long = wrongTs - startOfDay(wrongTs)
                    var result: Long = startOfDay(correctTs) + tsDiff

                    val diff: Long = abs(result - correctTs)
                    val c: Calendar = Calendar.getInstance()
                    c.time = Date(result)
                    val hour: Int = c.get(Calendar.HOUR_OF_DAY)
                    // Example: correctTs at 00:10 and a time of day of 23:30 give a result 23 h 20
                    // m later at hour 23, so a day is taken off and the result lands 40 minutes
                    // before correctTs.
                    if (hour == 23 && diff >= 3600 * 23 * 1000) result -= 24 * 60 * 60 * 1000
                    else if (hour == 0 && diff >= 3600 * 23 * 1000) result += 24 * 60 * 60 * 1000

                    return result
                }
            } catch (ignored: Throwable) {
            }
            return wrongTs
        }

        @JvmStatic
        fun isThrottled(): Boolean {
            // elapsedRealtime is unaffected by wall-clock changes, which keeps the 600 ms window
            // steady.
            val now: Long = android.os.SystemClock.elapsedRealtime()
            // A throttled call does not move lastCheckTime, so the window counts from the last
            // call that passed.
            if (now - lastCheckTime < 600) return true
            lastCheckTime  = now
            return false
        }


        @JvmStatic
        @Throws(IOException::class)
        fun readMetadata(mapBuffer: MappedByteBuffer): PlaceholderItemView {
            // duplicate shares the bytes but keeps separate position and byte order, so the
            // caller's mapped buffer is left as it was.
            val buf: ByteBuffer = mapBuffer.duplicate()
            buf.order(ByteOrder.BIG_ENDIAN)
            buf.position(buf.position() + 4)
            // The count is read as an unsigned 16-bit value.
            val count: Int = buf.getShort().toInt() and 0xFFFF
            if (count > 100) {
                throw IOException("Cannot read metadata.")
            }

            buf.position(buf.position() + 6)
            // 在表目录中查找元数据表的偏移
            var offset: Long = -1
            // Each directory entry is 16 bytes: a tag, 4 skipped bytes, an unsigned 32-bit offset
            // and 4 more skipped bytes.
            for (i in 0..<count) {
                val label: Int = buf.getInt()
                buf.position(buf.position() + 4)
                val tableOffset: Long = buf.getInt().toLong() and 0xffffffffL
                buf.position(buf.position() + 4)

                if (1835365473 == label) {
                    offset = tableOffset
                    break
                }
            }

            if (offset == -1L) throw IOException("Cannot read metadata.")
            // In effect this sets the position to offset, narrowed to Int.
            buf.position(buf.position() + (offset - buf.position()).toInt())
            buf.position(buf.position() + 12)

            // Each record after the 12-byte header is 12 bytes: a tag, a data offset relative to
            // the table, and one skipped int.
            val recordCount: Long = buf.getInt().toLong() and 0xffffffffL
            var mapOffset: Int
            var i: Int = 0
            while (i < recordCount) {
                val recordTag: Int = buf.getInt()
                val dataOffset: Long = buf.getInt().toLong() and 0xffffffffL
                buf.getInt()
                if (1164798569 == recordTag || 1701669481 == recordTag) {
                    buf.position((dataOffset + offset).toInt())
                    val buffer: PlaceholderItemView = PlaceholderItemView()
                    // The block found here is read as little-endian, while the directories above
                    // are big-endian.
                    buf.order(ByteOrder.LITTLE_ENDIAN)
                    // The first int of the block is the offset from the block start to the root
                    // table, which gives the table's absolute position.
                    val stringTableOffset: Int = buf.getInt(buf.position()) + buf.position()
                    app.wrapper.LibraryFields.set(buffer, "bb", buf)
                    buffer.tablePosition = stringTableOffset
                    // The int at the table gives a signed distance back to its vtable, whose first
                    // short is the vtable size.
                    mapOffset = stringTableOffset - buf.getInt(stringTableOffset)
                    buffer.vtableStart = mapOffset
                    buffer.vtableSize = (buffer.byteBuffer as ByteBuffer).getShort(mapOffset).toInt()


                    return buffer
                }
                i++
            }

            // Reached when no record in the table carries either accepted tag.
            throw IOException("Cannot read metadata.")
        }

        @JvmStatic
        fun reportBytes(type: Int, bytes: ByteArray?) {
            // Calls return silently while manager is null and also for null, empty or oversized
            // payloads of 400000 bytes or more.
            if (manager == null) return

            val lock: ReentrantReadWriteLock = CacheEntry.lock
            if ((bytes == null) || (bytes.size  == 0) || (bytes.size  >= 400000)) return

            try {
                // The read lock keeps any holder of CacheEntry.lock's write lock out while the
                // uploader is checked and used; readers do not block one another.
                lock.readLock().lock()
                val up: Uploader? = CacheEntry.uploader
                if ((up != null) && !up.closed) up.upload(bytes, 10, 5, type)
            } finally {
                lock.readLock().unlock()
            }
        }

        @JvmStatic
        fun reportCount(type: Int) {
            // Same gating and locking as reportBytes, but it sends no payload.
            if (manager == null) return

            val lock: ReentrantReadWriteLock = CacheEntry.lock
            try {
                lock.readLock().lock()
                val up: Uploader? = CacheEntry.uploader
                if ((up != null) && !up.closed) up.upload(null, 10, 1, type)
            } finally {
                lock.readLock().unlock()
            }
        }

        @JvmStatic
        fun storeAndLog(type: Int, data: ByteArray?) {
            if (manager == null) return

            // Stores the data and logs it with its type code.
            CacheEntry.store(type, data)
            LogHelper.info("upwrap", TypedWrapper.formatWithCode(type, data))
        }

        /**
         * Always throws. Example: code 5 with message "x" gives "Error code: 5, message: x".
         */
        @JvmStatic
        @Throws(SQLException::class)
        fun throwSqlError(sqlCode: Int, message: String?) {
            val sb: StringBuilder = StringBuilder()
            sb.append("Error code: $sqlCode")
            if (message != null) sb.append(", message: $message")
            throw SQLException(sb.toString())
        }
    }


    override fun register(
        context: Context,
        glide: com.bumptech.glide.Glide,
        registry: j_2,
    ) {
    }

    override fun configure(context: Context, builder: com.bumptech.glide.GlideBuilder) {
    }

    /**
     * Accepts every ActiveRecordState.
     */
    override fun accepts(item: ActiveRecordState): Boolean {
        return true
    }

    /**
     * Parsing is off only for QinghuanGlideModule instances and their subclasses.
     */
    override fun isParsingEnabled(): Boolean {
        return this !is QinghuanGlideModule
    }

    abstract fun onPoint(view: ChatView, x: Float, y: Float)

    abstract fun onText(text: String)

}

/** The flatbuffer table keeps its buffer and positions in non-public fields. */
private var PlaceholderItemView.tablePosition: Int
    get() = app.wrapper.LibraryFields.get(this, "bb_pos")
    set(value) = app.wrapper.LibraryFields.set(this, "bb_pos", value)

/**
 * Reads and writes the library's vtable_start field through LibraryFields.
 */
private var PlaceholderItemView.vtableStart: Int
    get() = app.wrapper.LibraryFields.get(this, "vtable_start")
    set(value) = app.wrapper.LibraryFields.set(this, "vtable_start", value)

/**
 * Reads and writes the library's vtable_size field through LibraryFields.
 */
private var PlaceholderItemView.vtableSize: Int
    get() = app.wrapper.LibraryFields.get(this, "vtable_size")
    set(value) = app.wrapper.LibraryFields.set(this, "vtable_size", value)
